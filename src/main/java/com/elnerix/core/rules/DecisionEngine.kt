package com.elnerix.core.rules

import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.EvalOutcome
import com.elnerix.core.model.RuleMatch

/**
 * Resolves the set of matched rules for one message into a single alert
 * decision: highest alert-mode priority wins; ties resolve to the
 * rule with the lowest rule id — deterministic.
 */
object DecisionEngine {

    fun decide(matched: List<MatchedRule>): AlertDecision {
        // maxBy and minBy below throw on an empty list.
        if (matched.isEmpty()) return AlertDecision.NONE

        val top = matched.maxBy { it.alertMode.priority }
        // Deterministic tie-break: among rules sharing the top priority, lowest id.
        val chosen = matched
            .filter { it.alertMode.priority == top.alertMode.priority }
            .minBy { it.ruleId }

        // Only SAVE_ONLY mutes; sound and vibration then stay off regardless of rule flags.
        val shouldAlert = chosen.alertMode != AlertMode.SAVE_ONLY
        return AlertDecision(
            matches = matched.map {
                RuleMatch(it.ruleId, it.ruleType, it.reason)
            },
            alertMode = chosen.alertMode,
            shouldAlert = shouldAlert,
            sound = shouldAlert && chosen.soundEnabled,
            vibration = shouldAlert && chosen.vibrationEnabled
        )
    }

    /** Final evaluation outcome label given the decision + dedup suppression. */
    fun outcome(shouldAlert: Boolean, dedupSuppressed: Boolean, matchedAny: Boolean): EvalOutcome = when {
        // Checks are ordered: alert beats dedup, and dedup suppression beats a save-only match.
        shouldAlert -> EvalOutcome.ALERT
        dedupSuppressed -> EvalOutcome.SUPPRESSED
        matchedAny -> EvalOutcome.SAVE_ONLY
        else -> EvalOutcome.NO_MATCH
    }
}
