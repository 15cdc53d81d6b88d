/*
 * Scores a text against small word lists and language-specific letters, and returns the language
 * with the highest score. Markup is stripped first. A text that is mostly Cyrillic is answered as
 * ru at once, since ru has no word list. Every other language gets a point per listed word, plus
 * two per Latvian or Lithuanian letter and one per Estonian letter.
 */
package lv.inbox.v2.message.translation

/**
 * Guesses the language of a message text from its letters and most common words. Answers one of
 * [LANGUAGES], or "und" when the text gives no clue.
 */
object LanguageDetector {
    val LANGUAGES = listOf("lv", "en", "ru", "de", "lt", "et")

    private val words = mapOf(
        "lv" to setOf("un", "ir", "ar", "uz", "no", "par", "kas", "lai", "ka", "vai", "jūs", "mēs"),
        "en" to setOf("the", "and", "is", "are", "to", "of", "you", "for", "with", "this", "that", "we"),
        "de" to setOf("der", "die", "das", "und", "ist", "nicht", "mit", "sie", "ich", "wir", "für", "ein"),
        "lt" to setOf("ir", "kad", "su", "yra", "į", "ar", "jūs", "mes", "bet", "tai", "kaip", "iš"),
        "et" to setOf("ja", "on", "et", "ei", "see", "ka", "oma", "mis", "kui", "siis", "teie", "meie"),
    )
    private val latvianLetters = Regex("[āēīūķļņģ]", RegexOption.IGNORE_CASE)
    private val lithuanianLetters = Regex("[ąęėįųū]", RegexOption.IGNORE_CASE)
    private val estonianLetters = Regex("[õäöü]", RegexOption.IGNORE_CASE)

    fun detectLanguage(text: String?): String {
        val plain = text.orEmpty().replace(Regex("<[^>]*>"), " ")
        val letters = plain.filter { it.isLetter() }
        if (letters.isEmpty()) return "und"
        // Strictly more than half: 6 Cyrillic letters out of 10 give 12 > 10; 5 out of 10 do not.
        if (letters.count { it in '\u0400'..'\u04FF' } * 2 > letters.length) return "ru"
        val tokens = plain.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        val scores = words.mapValues { (_, set) -> tokens.count { it in set } }.toMutableMap()
        scores["lv"] = scores.getValue("lv") + 2 * latvianLetters.findAll(plain).count()
        scores["lt"] = scores.getValue("lt") + 2 * lithuanianLetters.findAll(plain).count()
        scores["et"] = scores.getValue("et") + estonianLetters.findAll(plain).count()
        // maxBy keeps the first highest entry, so ties go by map order lv, en, de, lt, et. For
        // "Labdien, jūs", jūs is a word for both lv and lt, and its ū is a letter for both, so
        // each scores 3 and lv wins the tie.
        val best = scores.maxBy { it.value }
        return if (best.value > 0) best.key else "und"
    }
}
