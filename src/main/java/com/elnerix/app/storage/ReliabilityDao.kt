package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** Durable processing-receipt completion + overlay notification queue. */
@Dao
interface ReliabilityDao {

    /** Record processing completion; an existing receipt is kept. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun complete(receipt: CaptureReceipt)

    @Query("SELECT EXISTS(SELECT 1 FROM capture_receipts WHERE messageId = :messageId)")
    suspend fun hasMessageReceipt(messageId: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM capture_receipts WHERE signature = :signature)")
    suspend fun completed(signature: String): Boolean

    @Query("DELETE FROM capture_receipts WHERE completedAt < :before")
    suspend fun pruneReceipts(before: Long): Int

    // ---- Overlay notification pipeline ----

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueueAlert(alert: PendingAlert)

    /**
     * Enqueue, then cap the waiting backlog at 500 alerts and drop alerts
     * whose message no longer exists.
     */
    @Transaction
    suspend fun queueAlert(alert: PendingAlert) {
        // The new alert is inserted first so it counts toward the cap, and it can be deleted at
        // once if it sorts first in trim order.
        enqueueAlert(alert)
        trimWaitingAlerts(500)
        removeDiscardedAlerts()
    }

    /**
     * The inner join returns only alerts whose message still exists. systemSubmitted sets retryAt
     * to 0, so those alerts are due for any now of 0 or more.
     */
    @Query(
        """
        SELECT alert_outbox.* FROM alert_outbox
        JOIN messages ON messages.id = alert_outbox.messageId
        WHERE alert_outbox.retryAt <= :now
        ORDER BY messages.deviceReceivedAt, alert_outbox.messageId
        LIMIT :limit
        """,
    )
    suspend fun alertsReady(now: Long, limit: Int): List<PendingAlert>

    @Query("DELETE FROM alert_outbox WHERE messageId = :id")
    suspend fun acknowledgeAlert(id: Long)

    /**
     * A retried alert goes back to waiting with one more attempt counted.
     */
    @Query("UPDATE alert_outbox SET retryAt = :retryAt, attempts = attempts + 1 WHERE messageId = :id")
    suspend fun retryAlert(id: Long, retryAt: Long)

    @Query("UPDATE alert_outbox SET systemSubmitted = 1, retryAt = 0 WHERE messageId = :id")
    suspend fun systemSubmitted(id: Long)

    @Query("UPDATE alert_outbox SET cardDelivered = 1 WHERE messageId = :id")
    suspend fun cardDelivered(id: Long)

    /**
     * Bound the overlay backlog: deletes the waiting alerts beyond [keep],
     * in priority order, then oldest first.
     */
    @Query(
        """
        DELETE FROM alert_outbox
        WHERE messageId IN (
            SELECT alert_outbox.messageId
            FROM alert_outbox
            JOIN messages ON messages.id = alert_outbox.messageId
            WHERE alert_outbox.systemSubmitted = 0
            ORDER BY messages.deviceReceivedAt, alert_outbox.messageId
            LIMIT MAX(0, (
                SELECT COUNT(*) FROM alert_outbox
                JOIN messages ON messages.id = alert_outbox.messageId
                WHERE alert_outbox.systemSubmitted = 0
            ) - :keep)
        )
        """,
    )
    /**
     * With 503 waiting and keep 500, the limit is 3. With 400 waiting, MAX gives a limit of 0 and
     * nothing is deleted. Returns the number of rows deleted.
     */
    suspend fun trimWaitingAlerts(keep: Int): Int

    @Query(
        """
        DELETE FROM alert_outbox
        WHERE NOT EXISTS (
            SELECT 1 FROM messages WHERE id = alert_outbox.messageId
        )
        """,
    )
    /**
     * Deletes alerts whose messageId has no row in messages.
     */
    suspend fun removeDiscardedAlerts(): Int

    /**
     * Null when the queue is empty. Submitted alerts count here at 0.
     */
    @Query("SELECT MIN(retryAt) FROM alert_outbox")
    suspend fun nextAlertAt(): Long?
}
