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

    @Query("SELECT EXISTS(SELECT 1 FROM message_index WHERE id = :messageId)")
    suspend fun hasMessageReceipt(messageId: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM capture_receipts WHERE signature = :signature)")
    suspend fun completed(signature: String): Boolean

    @Query("DELETE FROM capture_receipts WHERE completed_at < :before")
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
     * The inner join returns only alerts whose message still exists. systemSubmitted sets retry_at
     * to 0, so those alerts are due for any now of 0 or more.
     */
    @Query(
        """
        SELECT * FROM pending_alerts
        JOIN message_index ON message_index.id = pending_alerts.message_id
        WHERE retry_at <= :now
        ORDER BY priority, message_time_effective, received_at, retry_group, retry_member, message_id
        LIMIT :limit
        """,
    )
    suspend fun alertsReady(now: Long, limit: Int): List<PendingAlert>

    @Query("DELETE FROM pending_alerts WHERE id = :id")
    suspend fun acknowledgeAlert(id: Long)

    /**
     * A retried alert goes back to waiting with one more attempt counted.
     */
    @Query("UPDATE pending_alerts SET state = 'waiting', retry_at = :retryAt, attempts = attempts + 1 WHERE id = :id")
    suspend fun retryAlert(id: Long, retryAt: Long)

    @Query("UPDATE pending_alerts SET state = 'system_submitted', retry_at = 0 WHERE id = :id")
    suspend fun systemSubmitted(id: Long)

    @Query("UPDATE routing_history SET card_delivered = 1 WHERE message_id = :id")
    suspend fun cardDelivered(id: Long)

    /**
     * Bound the overlay backlog: deletes the waiting alerts beyond [keep],
     * in priority order, then oldest first.
     */
    @Query(
        """
        DELETE FROM pending_alerts
        WHERE id IN (
            SELECT pending_alerts.id
            FROM pending_alerts
            JOIN message_index ON message_index.id = pending_alerts.message_id
            WHERE pending_alerts.state = 'waiting'
            ORDER BY pending_alerts.priority, message_index.message_time_effective, pending_alerts.received_at
            LIMIT MAX(0, (
                SELECT COUNT(*) FROM pending_alerts WHERE state = 'waiting'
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
        DELETE FROM pending_alerts
        WHERE NOT EXISTS (
            SELECT 1 FROM message_index WHERE id = pending_alerts.message_id
        )
        """,
    )
    /**
     * Deletes alerts whose message_id has no row in message_index.
     */
    suspend fun removeDiscardedAlerts(): Int

    /**
     * Null when the queue is empty. Submitted alerts count here at 0.
     */
    @Query("SELECT MIN(retry_at) FROM pending_alerts")
    suspend fun nextAlertAt(): Long?
}
