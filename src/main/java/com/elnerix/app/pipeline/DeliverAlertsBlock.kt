/*
 * Finishes a queued alert by marking each listed content-dedup row as alerted at the current clock
 * time, then acknowledging the pending alert for the message.
 */
package com.elnerix.app.pipeline

import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.storage.PendingAlert
import com.elnerix.app.storage.toCoreState
import com.elnerix.app.storage.toEntity
import com.elnerix.core.dedup.ContentDedup

internal class DeliverAlertsBlock(
    private val pending: PendingAlert,
    private val processor: NotificationProcessor,
    private val entity: MessageEntity
) {
    suspend operator fun invoke() {
        // The ids come from a comma-separated field, and pieces that toLongOrNull cannot parse are
        // skipped, so for example "3,x,7" gives ids 3 and 7.
        val ids = pending.keywordStateIds.split(',').mapNotNull { it.toLongOrNull() }
        ids.forEach { id ->
            processor.db.contentDedupDao().byId(id)?.let { row ->
                val updated = ContentDedup.markAlerted(row.toCoreState(), processor.clock.millis()).toEntity(id)
                processor.db.contentDedupDao().update(updated)
            }
        }
        processor.db.reliabilityDao().acknowledgeAlert(entity.id)
    }
}
