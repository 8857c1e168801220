package com.elnerix.app.capture

import android.app.PendingIntent

/**
 * Plain copy of a posted notification's fields, with the device receipt time kept separate from
 * postTime.
 */
data class NotificationSnapshot(
    val packageName: String,
    val key: String,
    val id: Int,
    val tag: String?,
    val postTime: Long,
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
    val people: List<String>,
    val messages: List<SnapshotMessage>,
    val contentIntent: PendingIntent? = null
) {
    /**
     * Non-null fields joined by " | ", blank ones included; empty when all four are null.
     */
    fun rawText(): String = listOfNotNull(title, text, bigText, subText).joinToString(" | ")
    /**
     * Prefers bigText over text and skips blank values; the result is trimmed, and empty when
     * neither has content.
     */
    fun bodyText(): String = listOfNotNull(bigText, text).firstOrNull { it.isNotBlank() }?.trim().orEmpty()
}
