/*
 * Holds matched rules, the chosen alert mode and sound/vibration flags; NONE is save-only with
 * everything off.
 */
package com.elnerix.core.model

data class AlertDecision(
    val matches: List<RuleMatch>,
    val alertMode: AlertMode,
    val shouldAlert: Boolean,
    val sound: Boolean,
    val vibration: Boolean,
) {
    companion object {
        val NONE = AlertDecision(emptyList(), AlertMode.SAVE_ONLY, false, false, false)
    }
}
