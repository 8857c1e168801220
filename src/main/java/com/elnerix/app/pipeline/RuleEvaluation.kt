package com.elnerix.app.pipeline

import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.EvalOutcome

/** What evaluating the keyword and watch rules gives for one message. */
data class RuleEvaluation(
    val decision: AlertDecision,
    val matchReasonLines: List<String>,
    val dedupSuppressed: Boolean,
    val dedupUpdates: List<DedupUpdate>,
    val alertedKeywordRuleIds: Set<Long>,
    val outcome: EvalOutcome,
)
