/*
 * Room row in alert_outbox, keyed by messageId, holding alert settings, a retry count and retryAt
 * time, and two delivery flags.
 */
package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "alert_outbox", indices = [Index("retryAt")])
data class PendingAlert(
    @PrimaryKey val messageId: Long,
    val mode: String,
    val sound: Boolean,
    val vibration: Boolean,
    val keywordStateIds: String,
    val attempts: Int = 0,
    val retryAt: Long = 0,
    val systemSubmitted: Boolean = false,
    val cardDelivered: Boolean = false,
)
