// Stand-in for ML Kit translation (com.google.mlkit.nl.translate, not served): languages of the
// stand-in glossary, translators that translate word by word through real play-services Tasks,
// and refuse once closed.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.Glossary

object TranslateLanguage {
    /**
     * Only four glossary codes map; ML Kit supports many more languages.
     */
    @JvmStatic fun fromLanguageTag(tag: String): String? = tag.lowercase().takeIf { it in Glossary.languages }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source: String? = null
        private var target: String? = null

        fun setSourceLanguage(language: String): Builder = apply { source = language }

        fun setTargetLanguage(language: String): Builder = apply { target = language }

        fun build(): TranslatorOptions = TranslatorOptions(checkNotNull(source), checkNotNull(target))
    }
}

class Translator internal constructor(private val options: TranslatorOptions) {
    private var closed = false

    /**
     * Completes at once with no download, unlike ML Kit, which fetches the model first.
     */
    fun downloadModelIfNeeded(): Task<Void> =
        if (closed) Tasks.forException(IllegalStateException("Translator closed")) else Tasks.forResult(null)

    fun translate(text: String): Task<String> =
        if (closed) {
            Tasks.forException(IllegalStateException("Translator closed"))
        } else {
            Tasks.forResult(Glossary.translate(text, options.sourceLanguage, options.targetLanguage))
        }

    fun close() {
        closed = true
    }
}

object Translation {
    @JvmStatic fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
