/*
 * Per-rule record of a normalized body's receipts and its last alert time.
 */
package com.elnerix.core.dedup

data class ContentDedupState(
    val ruleId: Long,
    val normalizedBody: String,
    val firstReceivedAt: Long,
    val lastReceivedAt: Long,
    val count: Int,
    val lastAlertAt: Long?,
)
