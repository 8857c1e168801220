/*
 * Decides whether a repeated message body should alert again: evaluate counts the receipt and
 * returns the decision, and the caller must apply markAlerted after actually alerting, because
 * evaluate never sets lastAlertAt.
 */
package com.elnerix.core.dedup

import com.elnerix.core.model.KeywordRule
import com.elnerix.core.parse.TextNormalizer

/**
 * Deduplicación por contenido normalizado.
 * Se vuelve a alertar cuando ha pasado repeatIntervalMinutes desde la última alerta.
 */
object ContentDedup {
    fun evaluate(
        rule: KeywordRule,
        body: String,
        prev: ContentDedupState?,
        now: Long,
    ): ContentDedupOutcome {
        val normalized = TextNormalizer.forDedup(body)
        // Without earlier state, count starts at 0, so the first receipt yields count 1.
        val base = prev ?: ContentDedupState(
            ruleId = rule.id,
            normalizedBody = normalized,
            firstReceivedAt = now,
            lastReceivedAt = now,
            count = 0,
            lastAlertAt = null,
        )
        // Example: 5 minutes gives 300000 ms, so after an alert at 1000 the next alert comes from
        // now 301000.
        val intervalMs = rule.repeatIntervalMinutes * 60_000L
        val shouldAlert = when {
            base.lastAlertAt == null -> true
            now - base.lastAlertAt >= intervalMs -> true
            else -> false
        }
        val newState = base.copy(
            lastReceivedAt = now,
            count = base.count + 1,
        )
        return ContentDedupOutcome(
            shouldAlert = shouldAlert,
            newState = newState,
        )
    }

    fun markAlerted(state: ContentDedupState, now: Long): ContentDedupState =
        state.copy(lastAlertAt = now)
}
