/*
 * Defines the Room row for the messages table, holding each message's source, timing, sender and
 * text columns together with its read, archive, dismiss, alert and dedup state.
 */
package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The four flag columns come first and deviceReceivedAt and id come last, so a query that fixes
 * all four flags and orders by receive time then id can read rows in index order.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index(
            name = "index_messages_pending_cards",
            value = ["hasAlerted", "isArchived", "isRead", "isCardDismissed", "deviceReceivedAt", "id"],
        ),
    ],
)
/**
 * With autoGenerate, an id of 0 is treated as unset on insert, so SQLite assigns the key.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rawId: Long?,
    val sourcePackage: String,
    val sourceAppName: String,
    val notificationKey: String,
    val notificationId: Int,
    val tag: String?,
    val deviceReceivedAt: Long,
    val postTime: Long?,
    val messageTime: Long?,
    val conversationName: String?,
    val senderName: String?,
    val senderId: String?,
    val rawText: String,
    val body: String,
    val reliability: String,
    val parserVersion: Int,
    val categories: String?,
    val isRead: Boolean = false,
    val isArchived: Boolean = false,
    val isCardDismissed: Boolean = false,
    val hasAlerted: Boolean = false,
    val alertedAt: Long?,
    val alertMode: String?,
    val matchReasons: String?,
    val dedupSuppressed: Boolean = false,
    val dedupReason: String?,
    val dedupFirstAt: Long? = null,
    val dedupLastAt: Long? = null,
    val dedupCount: Int? = null,
    val dedupLastAlertAt: Long? = null,
    val materialId: Long? = null,
)
