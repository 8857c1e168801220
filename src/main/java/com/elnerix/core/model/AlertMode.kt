/*
 * Three alert levels ranked by priority, from STRONG (3) to SAVE_ONLY (1).
 */
package com.elnerix.core.model

enum class AlertMode {
    STRONG, NORMAL, SAVE_ONLY;

    val priority: Int
        get() = when (this) {
            STRONG -> 3
            NORMAL -> 2
            SAVE_ONLY -> 1
        }
}
