/*
 * Stores one captured notification per row: its text fields, flags, JSON-encoded people and
 * messages, plus an attempt count and retryAt time.
 */
package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite treats NULLs as distinct in a unique index, so rows with a null postTime, title, text or
 * subText never count as duplicates.
 */
@Entity(
    tableName = "raw_notifications",
    indices = [
        Index(value = ["packageName", "notificationKey", "postTime", "title", "text", "subText"], unique = true),
        Index("retryAt"),
    ],
)
data class RawNotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val packageName: String,
    val appName: String,
    val notificationKey: String,
    val notificationId: Int,
    val tag: String?,
    val postTime: Long?,
    val deviceReceivedAt: Long,
    val title: String?,
    val text: String?,
    val bigText: String?,
    val subText: String?,
    val summaryText: String?,
    val category: String?,
    val channelId: String?,
    val groupKey: String?,
    val conversationTitle: String?,
    val isGroupConversation: Boolean?,
    val isOngoing: Boolean,
    val isClearable: Boolean,
    val flags: Int,
    val peopleJson: String?,
    val messagesJson: String?,
    val attempts: Int = 0,
    val retryAt: Long = 0,
)
