package com.elnerix.app.capture

import android.app.Notification
import android.app.Person
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/** Copies a posted notification into a [NotificationSnapshot]; [now] becomes deviceReceivedAt. */
object SnapshotExtractor {
    fun extract(sbn: StatusBarNotification, now: Long): NotificationSnapshot {
        val n = sbn.notification
        val extras = n.extras
        fun text(key: String) = extras.getCharSequence(key)?.toString()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val messages = style?.messages.orEmpty().map {
            SnapshotMessage(it.person?.name?.toString(), it.text?.toString().orEmpty(), it.timestamp)
        }
        val people = extras.getStringArray(Notification.EXTRA_PEOPLE)?.toList()
            ?: extras.getParcelableArrayList<Person>(Notification.EXTRA_PEOPLE_LIST)
                ?.mapNotNull { it.name?.toString() ?: it.uri }.orEmpty()
        return NotificationSnapshot(
            packageName = sbn.packageName,
            key = sbn.key,
            id = sbn.id,
            tag = sbn.tag,
            postTime = sbn.postTime,
            deviceReceivedAt = now,
            title = text(Notification.EXTRA_TITLE),
            text = text(Notification.EXTRA_TEXT),
            bigText = text(Notification.EXTRA_BIG_TEXT),
            subText = text(Notification.EXTRA_SUB_TEXT),
            summaryText = text(Notification.EXTRA_SUMMARY_TEXT),
            category = n.category,
            channelId = n.channelId,
            groupKey = sbn.groupKey,
            conversationTitle = style?.conversationTitle?.toString() ?: text(Notification.EXTRA_CONVERSATION_TITLE),
            isGroupConversation = style?.isGroupConversation
                ?: if (extras.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION)) extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION) else null,
            isOngoing = sbn.isOngoing,
            isClearable = sbn.isClearable,
            flags = n.flags,
            people = people,
            messages = messages,
            contentIntent = n.contentIntent,
        )
    }
}
