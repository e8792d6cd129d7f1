/*
 * Caches translated text in a process-wide concurrent map, under a SHA-256 key built from the
 * target language and the source text. Entries stay until the process ends.
 */
package chat.hoppr.android.features.translation

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of translated text, keyed by a digest of the source text and target language.
 */
object TranslationCacheStore {
    private val entries = ConcurrentHashMap<String, String>()

    fun key(text: String, target: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(target.toByteArray(Charsets.UTF_8))
        // The separator keeps ("ab", "c") and ("a", "bc") apart.
        digest.update(0)
        digest.update(text.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters; a byte such as -1 formats as ff.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun get(key: String): String? = entries[key]

    fun put(key: String, text: String) {
        entries[key] = text
    }
}
