// Stand-in for ML Kit language identification (com.google.mlkit.nl.languageid, not served): the
// client answers from the stand-in glossary through a real play-services Task.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.Glossary

class LanguageIdentifier internal constructor() {
    fun identifyLanguage(text: String): Task<String> = Tasks.forResult(Glossary.identify(text))
}

object LanguageIdentification {
    @JvmStatic fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
