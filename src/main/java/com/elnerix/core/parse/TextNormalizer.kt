package com.elnerix.core.parse

/**
 * Text normalization used by parsing and rule matching.
 *
 * Conventions:
 * - **Keyword / mention matching**: case-insensitive, whitespace normalized.
 * - **Deduplication input**: whitespace collapsed.
 */
object TextNormalizer {
    /**
     * On the JVM \s matches only ASCII whitespace, so an ideographic space inside text is kept as
     * is.
     */
    private val WHITESPACE = Regex("\\s+")

    /** Normalized form for deduplication input. Collapses whitespace. */
    fun forDedup(text: String): String = text.replace(WHITESPACE, " ").trim()

    /**
     * Normalized form for keyword/mention matching: whitespace collapsed and
     * lowercased.
     *
     * Policy: Latin text matches case-insensitively. CJK has no case, so it is
     * unaffected — keywords match exactly with surrounding whitespace ignored.
     */
    fun forKeywordMatch(text: String): String =
        forDedup(text).lowercase()

    /**
     * Strip @mentions so matching operates on the remainder.
     * This is a heuristic.
     */
    fun stripMentions(text: String): String {
        // Remove "@token" occurrences (token = non-space, non-@, non-punctuation run).
        val mention = Regex("(^|\\s)@[^\\s@，。、;；:：!?！？]+")
        // Group 1 puts back the space or line start before each mention, so neighbouring words
        // stay apart: "hi @bob there" becomes "hi  there", then "hi there". A mention glued to a
        // word, as in "a@b", is kept.
        return forDedup(mention.replace(text) { m -> m.groupValues[1] })
    }

    /**
     * Split a comma/newline style bulk input into clean keyword tokens.
     */
    fun splitKeywords(input: String): List<String> =
        input.split(',', '，', '、', ';', '；', '\n', '\r')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
}
