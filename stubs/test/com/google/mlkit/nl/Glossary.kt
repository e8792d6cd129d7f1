// Stand-in for ML Kit's on-device language models (not served by any registry here): a small
// glossary of the same words in English, Spanish, French and German, from which language
// identification counts known words and translation goes word by word.
package com.google.mlkit.nl

object Glossary {
    val languages = listOf("en", "es", "fr", "de")

    private val rows = listOf(
        listOf("hello", "hola", "bonjour", "hallo"),
        listOf("good", "buenos", "bon", "guten"),
        listOf("morning", "días", "matin", "morgen"),
        listOf("friend", "amigo", "ami", "freund"),
        listOf("thanks", "gracias", "merci", "danke"),
        listOf("where", "dónde", "où", "wo"),
        listOf("are", "estás", "es", "bist"),
        listOf("you", "tú", "tu", "du"),
        listOf("the", "el", "le", "der"),
        listOf("is", "es", "est", "ist"),
        listOf("and", "y", "et", "und"),
        listOf("cat", "gato", "chat", "katze"),
        listOf("dog", "perro", "chien", "hund"),
    )

    private fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }

    /** The language with the most known words in [text], or "und" when none is known. */
    fun identify(text: String): String {
        val counts = languages.indices.map { col -> words(text).count { w -> rows.any { it[col] == w } } }
        val best = counts.indices.maxByOrNull { counts[it] } ?: return "und"
        return if (counts[best] == 0) "und" else languages[best]
    }

    /** Word-by-word translation; words the glossary lacks are kept as they are. */
    fun translate(text: String, from: String, to: String): String {
        val src = languages.indexOf(from)
        val dst = languages.indexOf(to)
        return Regex("\\p{L}+").replace(text) { m ->
            val row = rows.firstOrNull { it[src] == m.value.lowercase() } ?: return@replace m.value
            val word = row[dst]
            if (m.value[0].isUpperCase()) word.replaceFirstChar { it.uppercase() } else word
        }
    }
}
