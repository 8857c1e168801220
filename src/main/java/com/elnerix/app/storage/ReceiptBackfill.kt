package com.elnerix.app.storage

import androidx.room.withTransaction
import com.elnerix.core.dedup.TechnicalSignature
import com.elnerix.core.dedup.durableKey

/**
 * Gives every message without a receipt a `completed` receipt as of `now`.
 * Messages are walked in id order batch by batch (`id > last` cursor), and
 * each batch is written in its own transaction.
 */
internal suspend fun AppDatabase.seedCompletedReceipts(now: Long) {
    // Messages with an id of 0 or below are never visited, because the walk starts after 0.
    var lastId = 0L
    while (true) {
        val batch = messageDao().unreceiptedBatch(lastId)
        // An empty batch is the only way out of the loop.
        if (batch.isEmpty()) break
        withTransaction {
            for (m in batch) {
                // A message time of zero or below is passed to the signature as null.
                reliabilityDao().complete(
                    CaptureReceipt(
                        TechnicalSignature(
                            sourcePackage = m.sourcePackage,
                            notificationKey = m.notificationKey,
                            conversation = m.conversationName,
                            sender = m.senderName,
                            text = m.body,
                            messageTimestamp = m.messageTime?.takeIf { it > 0L },
                            notificationPostTime = m.postTime,
                        ).durableKey(),
                        completedAt = now,
                        messageId = m.id,
                    ),
                )
            }
        }
        // The cursor, not the receipts just written, moves the walk forward, so each batch must
        // come back in ascending id order or messages are skipped.
        lastId = batch.last().id
    }
}
