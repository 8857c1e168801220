package com.elnerix.app.capture

import com.elnerix.app.storage.JsonLists
import com.elnerix.app.storage.RawNotificationEntity
import org.json.JSONArray
import org.json.JSONObject

// NotificationSnapshot 与 raw_notifications 行互转；people 与 messages 以 JSON 存储。

fun NotificationSnapshot.toEntity(appName: String) = RawNotificationEntity(
    packageName = packageName,
    appName = appName,
    notificationKey = key,
    notificationId = id,
    tag = tag,
    postTime = postTime,
    deviceReceivedAt = deviceReceivedAt,
    title = title,
    text = text,
    bigText = bigText,
    subText = subText,
    summaryText = summaryText,
    category = category,
    channelId = channelId,
    groupKey = groupKey,
    conversationTitle = conversationTitle,
    isGroupConversation = isGroupConversation,
    isOngoing = isOngoing,
    isClearable = isClearable,
    flags = flags,
    peopleJson = JsonLists.encode(people),
    messagesJson = JSONArray().apply {
        messages.forEach { m ->
            put(JSONObject().put("sender", m.sender ?: JSONObject.NULL).put("text", m.text).put("timestamp", m.timestamp ?: JSONObject.NULL))
        }
    }.toString(),
)

/** The tap target is not stored, so the snapshot read back has none. */
fun RawNotificationEntity.toSnapshot() = NotificationSnapshot(
    packageName = packageName,
    key = notificationKey,
    id = notificationId,
    tag = tag,
    postTime = postTime ?: 0L,
    deviceReceivedAt = deviceReceivedAt,
    title = title,
    text = text,
    bigText = bigText,
    subText = subText,
    summaryText = summaryText,
    category = category,
    channelId = channelId,
    groupKey = groupKey,
    conversationTitle = conversationTitle,
    isGroupConversation = isGroupConversation,
    isOngoing = isOngoing,
    isClearable = isClearable,
    flags = flags,
    people = JsonLists.decode(peopleJson),
    messages = messagesJson?.let { json ->
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SnapshotMessage(
                sender = if (o.isNull("sender")) null else o.getString("sender"),
                text = o.getString("text"),
                timestamp = if (o.isNull("timestamp")) null else o.getLong("timestamp"),
            )
        }
    }.orEmpty(),
)
