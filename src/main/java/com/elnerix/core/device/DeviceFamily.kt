/*
 * Sorts a device into one of five families from its manufacturer and brand, falling back to OTHER.
 */
package com.elnerix.core.device

enum class DeviceFamily {
    OPPO_FAMILY,   // OnePlus, Oppo, Realme
    XIAOMI,
    HONOR,
    HUAWEI,
    OTHER;

    companion object {
        /**
         * Both strings are trimmed and lowercased, and branches are tried in order, so
         * manufacturer "OnePlus" with brand "Xiaomi" gives OPPO_FAMILY.
         */
        fun detect(manufacturer: String, brand: String): DeviceFamily {
            val m = listOf(manufacturer, brand).map { it.trim().lowercase() }
            return when {
                m.any { it == "oneplus" || it == "oppo" || it == "realme" } -> OPPO_FAMILY
                m.any { it == "xiaomi" || it == "redmi" || it == "poco" } -> XIAOMI
                m.any { it == "honor" } -> HONOR
                m.any { it == "huawei" } -> HUAWEI
                else -> OTHER
            }
        }
    }
}
