/*
 * Translates text on the device by reaching ML Kit language identification and translation only
 * through reflection, resuming coroutines from Task listeners built as dynamic proxies. translate
 * is the entry point: it checks the input and module presence, consults TranslationCacheStore,
 * identifies the source language, then hands off to runTranslation, which downloads the model
 * before translating. Each reflective client is closed once it answers, and each continuation is
 * resumed at most once through isActive checks.
 */
package chat.hoppr.android.features.translation

import java.lang.reflect.Proxy
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves GMS ML Kit Translation/Language Identification through reflection so
 * the app does not fail to link when the optional modules are absent on some devices.
 *
 * When no target language is given, translation targets the default locale's language.
 */
object TranslationService {
    /**
     * Checked once, on first use. Throwable is caught because a missing class can surface as a
     * linkage error as well as ClassNotFoundException, and either way every translate call then
     * answers Unavailable.
     */
    private val mlKitAvailable: Boolean by lazy {
        try {
            Class.forName("com.google.mlkit.nl.translate.Translation")
            Class.forName("com.google.mlkit.nl.languageid.LanguageIdentification")
            true
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * @param targetLang IETF/ML Kit language tag (e.g. "en", "es"). When null, uses the OS default locale.
     */
    suspend fun translate(text: String, targetLang: String? = null): TranslationOutcome {
        if (text.isBlank()) return TranslationOutcome.Unavailable("empty input")
        if (!mlKitAvailable) return TranslationOutcome.Unavailable("ML Kit not present on device")

        // A null tag falls back to the default locale's language, and lowercasing makes "EN" and
        // "en" share one cache key and compare equal to the identified source.
        val target = (targetLang ?: Locale.getDefault().language).lowercase()
        val key = TranslationCacheStore.key(text, target)
        // A cache hit skips identification entirely, so the outcome carries a null source language
        // because only the translated text is stored.
        TranslationCacheStore.get(key)?.let { cached ->
            return TranslationOutcome.Translated(cached, null)
        }

        val src = identifyLanguage(text) ?: return TranslationOutcome.Unavailable("source language could not be identified")
        // Language identification answers "und" when it cannot decide, which is treated the same
        // as a failed identification.
        if (src == "und") return TranslationOutcome.Unavailable("source language could not be identified")
        // When source and target match, the input is returned unchanged with its source tag and is
        // not cached.
        if (src.equals(target, ignoreCase = true)) {
            return TranslationOutcome.Translated(text, src)
        }
        val outcome = runTranslation(text, src, target)
        // Only successful translations are cached, so Unavailable and Error outcomes are retried
        // on the next call.
        if (outcome is TranslationOutcome.Translated) {
            TranslationCacheStore.put(key, outcome.text)
        }
        return outcome
    }

    /**
     * Resolves to the identified tag, or to null when the task fails, the result is not a String,
     * or any reflective step throws.
     */
    private suspend fun identifyLanguage(text: String): String? = suspendCancellableCoroutine { cont ->
        try {
            val liClass = Class.forName("com.google.mlkit.nl.languageid.LanguageIdentification")
            val client = liClass.getMethod("getClient").invoke(null)
            val task = client.javaClass.getMethod("identifyLanguage", String::class.java).invoke(client, text)!!
            val tl = Class.forName("com.google.android.gms.tasks.OnSuccessListener")
            val tf = Class.forName("com.google.android.gms.tasks.OnFailureListener")
            // The client is closed once it has answered.
            val close = { runCatching { client.javaClass.getMethod("close").invoke(client) } }
            val handlerOk = Proxy.newProxyInstance(tl.classLoader, arrayOf(tl)) { _, _, args ->
                val result = args?.getOrNull(0) as? String
                // Both listeners check isActive, so a late or second callback cannot resume the
                // continuation twice.
                if (cont.isActive) cont.resume(result)
                close()
                // Listener methods return void, so the proxy answers null.
                null
            }
            val handlerErr = Proxy.newProxyInstance(tf.classLoader, arrayOf(tf)) { _, _, _ ->
                if (cont.isActive) cont.resume(null)
                close()
                null
            }
            // Looked up on the public Task type: the runtime task class is not public, so its own
            // methods cannot be invoked reflectively.
            val taskClass = Class.forName("com.google.android.gms.tasks.Task")
            taskClass.getMethod("addOnSuccessListener", tl).invoke(task, handlerOk)
            taskClass.getMethod("addOnFailureListener", tf).invoke(task, handlerErr)
        } catch (_: Throwable) {
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * Downloads the translation model if needed, then translates inside the download success
     * callback, so the two Tasks run strictly in sequence. Resolves to Translated, to Unavailable
     * for an unsupported pair or a failed download, or to Error for translation or reflection
     * failures.
     */
    private suspend fun runTranslation(text: String, srcTag: String, dstTag: String): TranslationOutcome =
        suspendCancellableCoroutine { cont ->
            try {
                val langClass = Class.forName("com.google.mlkit.nl.translate.TranslateLanguage")
                val fromTagM = langClass.getMethod("fromLanguageTag", String::class.java)
                val srcId = fromTagM.invoke(null, srcTag) as? String
                val dstId = fromTagM.invoke(null, dstTag) as? String
                // fromLanguageTag yields null for a tag the translator does not support. No
                // translator exists yet on this path, so nothing needs closing.
                if (srcId == null || dstId == null) {
                    if (cont.isActive) cont.resume(TranslationOutcome.Unavailable("unsupported language pair"))
                    return@suspendCancellableCoroutine
                }
                val optionsBuilder = Class.forName("com.google.mlkit.nl.translate.TranslatorOptions\$Builder")
                val b = optionsBuilder.getDeclaredConstructor().newInstance()
                optionsBuilder.getMethod("setSourceLanguage", String::class.java).invoke(b, srcId)
                optionsBuilder.getMethod("setTargetLanguage", String::class.java).invoke(b, dstId)
                val options = optionsBuilder.getMethod("build").invoke(b)
                val translationClass = Class.forName("com.google.mlkit.nl.translate.Translation")
                val optionsClass = Class.forName("com.google.mlkit.nl.translate.TranslatorOptions")
                val getClient = translationClass.getMethod("getClient", optionsClass)
                val translator = getClient.invoke(null, options)!!
                // The translator is closed once it settles, or on cancellation. Failures from close
                // are swallowed.
                val close = { runCatching { translator.javaClass.getMethod("close").invoke(translator) } }
                val downloadTask = translator.javaClass.getMethod("downloadModelIfNeeded").invoke(translator)!!
                val taskClass = Class.forName("com.google.android.gms.tasks.Task")
                val tk = Class.forName("com.google.android.gms.tasks.OnSuccessListener")
                val tf = Class.forName("com.google.android.gms.tasks.OnFailureListener")
                val onDownloadSuccess = Proxy.newProxyInstance(tk.classLoader, arrayOf(tk)) { _, _, _ ->
                    try {
                        val translateTask = translator.javaClass.getMethod("translate", String::class.java).invoke(translator, text)!!
                        val onTranslated = Proxy.newProxyInstance(tk.classLoader, arrayOf(tk)) { _, _, args ->
                            val out = args?.getOrNull(0) as? String ?: text
                            if (cont.isActive) cont.resume(TranslationOutcome.Translated(out, srcTag))
                            close()
                            null
                        }
                        val onTranslateError = Proxy.newProxyInstance(tf.classLoader, arrayOf(tf)) { _, _, args ->
                            val msg = (args?.getOrNull(0) as? Throwable)?.message ?: "translate failed"
                            if (cont.isActive) cont.resume(TranslationOutcome.Error(msg))
                            close()
                            null
                        }
                        taskClass.getMethod("addOnSuccessListener", tk).invoke(translateTask, onTranslated)
                        taskClass.getMethod("addOnFailureListener", tf).invoke(translateTask, onTranslateError)
                    } catch (t: Throwable) {
                        if (cont.isActive) cont.resume(TranslationOutcome.Error(t.message ?: "translate failed"))
                        close()
                    }
                    null
                }
                val onDownloadError = Proxy.newProxyInstance(tf.classLoader, arrayOf(tf)) { _, _, args ->
                    val msg = (args?.getOrNull(0) as? Throwable)?.message ?: "model download failed"
                    // A failed download is reported as Unavailable rather than Error, keeping it
                    // apart from a failed translation.
                    if (cont.isActive) {
                        cont.resume(TranslationOutcome.Unavailable(msg))
                    }
                    close()
                    null
                }
                taskClass.getMethod("addOnSuccessListener", tk).invoke(downloadTask, onDownloadSuccess)
                taskClass.getMethod("addOnFailureListener", tf).invoke(downloadTask, onDownloadError)

                // Registered after both listeners are attached. If the coroutine is cancelled
                // while either Task is pending, the translator is closed and later callbacks find
                // the continuation inactive.
                cont.invokeOnCancellation {
                    close()
                }
            } catch (t: Throwable) {
                // Any reflective failure before the Tasks are attached ends as Error carrying the
                // exception message.
                if (cont.isActive) {
                    cont.resume(TranslationOutcome.Error(t.message ?: "translation failed"))
                }
            }
        }
}
