// Stand-in for ML Kit language identification (com.google.mlkit.nl.languageid, not served): the
// client answers from the stand-in glossary through a real play-services Task, and refuses once
// closed.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.Glossary

class LanguageIdentifier internal constructor() {
    private var closed = false

    /**
     * An already completed Task, unlike ML Kit's, which completes after model inference.
     */
    fun identifyLanguage(text: String): Task<String> =
        if (closed) Tasks.forException(IllegalStateException("LanguageIdentifier closed")) else Tasks.forResult(Glossary.identify(text))

    fun close() {
        closed = true
    }
}

object LanguageIdentification {
    @JvmStatic fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
