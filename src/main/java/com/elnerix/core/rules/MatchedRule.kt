package com.elnerix.core.rules

import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.RuleType

/** A rule that matched, with its effective alert behavior. */
data class MatchedRule(
    val ruleId: Long,
    val ruleType: RuleType,
    val alertMode: AlertMode,
    val soundEnabled: Boolean,
    val vibrationEnabled: Boolean,
    val reason: String
)
