/*
 * One row per capture signature, recording when it completed and optionally the resulting message
 * id.
 */
package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "capture_receipts", indices = [Index("completedAt"), Index("messageId")])
data class CaptureReceipt(
    @PrimaryKey val signature: String,
    val completedAt: Long,
    val messageId: Long? = null,
)
