package com.elnerix.core.parse

/**
 * Best-effort phone number extraction.
 */
object PhoneExtractor {
    // Mainland China mobile
    private val CN_MOBILE = Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)")

    // Landline: area code, optional separator, 7-8 digit number
    private val LANDLINE = Regex("(?<!\\d)0\\d{2,3}[-\\s]?\\d{7,8}(?!\\d)")

    // E.164-ish international numbers (loose)
    private val INTL = Regex("(?<!\\d)(?:\\+|00)[1-9]\\d{6,14}(?!\\d)")

    /** Extracts the first likely phone number, or null. */
    fun extract(text: String): String? =
        extractAll(text).firstOrNull()

    /** All likely phone numbers in the text, in order, de-duplicated. */
    fun extractAll(text: String): List<String> {
        // Order is by pattern, then position: every mobile precedes any landline, so extract()
        // prefers a mobile even when a landline appears earlier.
        val out = LinkedHashSet<String>()
        CN_MOBILE.findAll(text).forEach { out.add(it.value) }
        LANDLINE.findAll(text).forEach { out.add(it.value) }
        // Only identical strings merge, so "+8613812345678" and "13812345678" stay separate.
        INTL.findAll(text).forEach { out.add(it.value) }
        return out.toList()
    }
}
