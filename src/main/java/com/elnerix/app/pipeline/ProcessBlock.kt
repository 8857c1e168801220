/*
 * Handles one captured notification at most once per durable technical signature. It parses the
 * snapshot, then either reuses a stored message with the same body and sender or hands the
 * snapshot to processInternal, and finally records a receipt and calls beforeCommit with the raw
 * id.
 */
package com.elnerix.app.pipeline

import com.elnerix.app.capture.NotificationAdapter
import com.elnerix.app.capture.NotificationSnapshot
import com.elnerix.app.storage.CaptureReceipt
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.storage.PendingAlert
import com.elnerix.app.storage.linkMaterial
import com.elnerix.core.dedup.durableKey

internal class ProcessBlock(
    private val fragment: NotificationSnapshot,
    private val appName: String,
    private val processor: NotificationProcessor,
    private val legacy: List<MessageEntity>,
    private val rawId: Long
) {
    suspend operator fun invoke() {
        val parsed = NotificationAdapter.parse(fragment, appName) ?: return
        val signature = parsed.technicalSignature.durableKey()
        // A stored receipt for this signature means the notification was already handled, so a
        // repeat delivery does nothing.
        if (processor.db.reliabilityDao().completed(signature)) return

        // Reuse an already stored message with the same body and sender instead of saving a new one.
        val existing = legacy.firstOrNull {
            it.body == parsed.message.body && it.senderName == parsed.message.senderName
        }
        val id = if (existing != null) {
            if (!existing.categories.isNullOrBlank()) {
                processor.db.linkMaterial(existing.id)
            }
            // Only an unalerted, unread message that has an alert mode is checked against the
            // rules again, and a PendingAlert is queued only when the rules decide to alert.
            if (!existing.hasAlerted && !existing.isRead && existing.alertMode != null) {
                val pendingDecision = processor.evaluateRules(parsed.message)
                if (pendingDecision.decision.shouldAlert) {
                    processor.db.reliabilityDao().queueAlert(
                        PendingAlert(
                            existing.id,
                            pendingDecision.decision.alertMode.name,
                            pendingDecision.decision.sound,
                            pendingDecision.decision.vibration,
                            ""
                        )
                    )
                }
            }
            existing.id
        } else {
            processor.processInternal(fragment, appName, rawId)
        }
        // The receipt is written only after the message is stored or reused, so a failure earlier
        // leaves the signature uncompleted and open to processing later.
        processor.db.reliabilityDao().complete(CaptureReceipt(signature, processor.clock.millis(), id))
        processor.beforeCommit(rawId)
    }
}
