/*
 * Separates a translated text from a translation that is unavailable, with its reason, and from an
 * error, with its message.
 */
package chat.hoppr.android.features.translation

/**
 * Result of one translation request.
 */
sealed class TranslationOutcome {
    /** [sourceLang] is null when the text came from the cache. */
    data class Translated(val text: String, val sourceLang: String?) : TranslationOutcome()

    data class Unavailable(val reason: String) : TranslationOutcome()

    data class Error(val message: String) : TranslationOutcome()
}
