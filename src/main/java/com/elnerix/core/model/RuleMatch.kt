package com.elnerix.core.model

/** A matched rule with the reason it matched. */
data class RuleMatch(
    val ruleId: Long,
    val ruleType: RuleType,
    val reason: String
)
