/*
 * Turns an alert decision and a captured message into a system notification. alert runs a chain of
 * checks (decision, pause state, permission, app and channel blocking), then asks channelIdFor for
 * a channel that matches the decision's mode, sound and vibration, creating that channel on the
 * way. usableTone supplies the stored ringtone only while it can still be opened, and
 * createChannel is the one place channels are built. Each posted message lands in one of a fixed
 * set of notification slots, and a successful post records its time in RunningState.
 */
package com.elnerix.app.alerts

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.elnerix.app.R
import com.elnerix.app.SettingsStore
import com.elnerix.app.ui.RunningState
import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.CapturedMessage
import java.security.MessageDigest

class AlertCoordinator(private val context: Context) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val settingsStore = SettingsStore(context)

    /**
     * The default channel is registered as soon as an instance exists, so it is present before any
     * alert is posted.
     */
    init { ensureDefaultChannel() }

    fun ensureDefaultChannel() {
        // Strong, with sound, vibration and the platform default tone; channelIdFor builds this
        // same id for that combination, so the two share one channel.
        createChannel(CHANNEL_ID, true, true, true, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    }

    fun channelIdFor(decision: AlertDecision): String {
        val soundUri = if (decision.sound) usableTone() else null
        // A non-default tone gets a hash suffix, so each tone has its own channel id.
        val soundHash = if (decision.sound && soundUri != RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) {
            // The suffix is the first 6 bytes of the SHA-256 of the tone URI, written as 12
            // lowercase hex characters.
            MessageDigest.getInstance("SHA-256").digest(soundUri.toString().toByteArray()).take(6).joinToString("") { "%02x".format(it) }
        } else ""
        // Example: normal mode, sound on with a custom tone and vibration off gives
        // elnerix_alerts_v3_normal_s1_v0_ followed by that hash; with the default tone the hash is
        // empty and the suffix is left off.
        val channelId = buildString {
            append("elnerix_alerts_v3_")
            append(if (decision.alertMode == AlertMode.STRONG) "strong" else "normal")
            append("_s"); append(if (decision.sound) 1 else 0)
            append("_v"); append(if (decision.vibration) 1 else 0)
            if (soundHash.isNotEmpty()) append("_").append(soundHash)
        }
        // Registering on every call does no harm for an existing id, since the platform keeps a
        // channel's importance and sound once it exists; that is why each tone needs a distinct
        // id.
        createChannel(channelId, decision.alertMode == AlertMode.STRONG, decision.sound, decision.vibration, soundUri)
        return channelId
    }

    fun alert(message: CapturedMessage, decision: AlertDecision): Boolean {
        // Every false return below means no notification was posted and lastMatchedAlertAt stays
        // unchanged.
        if (!decision.shouldAlert || RunningState.paused.value) return false
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        if (!notificationManager.areNotificationsEnabled()) return false
        // If the user switched off the legacy channel, alerts stay suppressed on every new channel
        // too; a missing legacy channel gives null and does not block.
        if (notificationManager.getNotificationChannel(LEGACY_CHANNEL_ID)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val targetChannelId = channelIdFor(decision)
        val targetChannel = notificationManager.getNotificationChannel(targetChannelId)
        // A missing channel also gives null here, so only an explicit user block stops the post.
        if (targetChannel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        // Blocked channel groups can only be queried from API 28, so below that the group check is
        // skipped.
        if (Build.VERSION.SDK_INT >= 28 && targetChannel?.group != null && notificationManager.getNotificationChannelGroup(targetChannel.group)?.isBlocked == true) return false
        // Message ids wrap into 20 slots starting at 10000: id 57 gives 57 % 20 = 17, so 10017,
        // and id 37 lands in the same slot. A negative id yields a value below 10000.
        val notificationId = (message.id % SYSTEM_NOTIFICATION_SLOTS).toInt() + 10_000
        return try {
            // Clear alerts on the legacy channel and an older message occupying this slot.
            notificationManager.activeNotifications
                .filter { it.notification.channelId == LEGACY_CHANNEL_ID || (it.id == notificationId && it.notification.extras.getLong("elnerixMessageId", -1) != message.id) }
                .forEach { notificationManager.cancel(it.id) }

            // The same fallback text fills both the collapsed and the expanded body when the
            // message body is blank.
            val contentText = message.body.ifBlank { "有一条新消息，打开来源应用查看" }
            // The slot's older message was cancelled first because setOnlyAlertOnce would
            // otherwise let an update to an already shown id post without sound or vibration.
            notificationManager.notify(notificationId, Notification.Builder(context, targetChannelId).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("${context.getString(R.string.app_name)} · ${message.sourceAppName}")
                .setContentText(contentText)
                .setStyle(Notification.BigTextStyle().bigText(message.body.ifBlank { "有一条新消息，打开来源应用查看" }))
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setExtras(Bundle().apply { putLong("elnerixMessageId", message.id) })
                .also { builder -> if (message.conversationName != null || message.senderName != null) builder.setSubText(listOfNotNull(message.conversationName, message.senderName).joinToString(" · ")) }
                .build())
            // Reached only after notify returns normally; any exception from cancelling or posting
            // makes alert return false.
            RunningState.lastMatchedAlertAt.value = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the stored tone only if its content can actually be opened. A missing setting, a
     * null stream or any exception falls back to the platform default notification sound. The
     * return inside the lambda leaves usableTone directly.
     */
    private fun usableTone(): Uri {
        val fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val stored = settingsStore.soundUri ?: return fallback
        return runCatching {
            val uri = Uri.parse(stored); (context.contentResolver.openInputStream(uri) ?: return fallback).use {}; uri
        }.getOrDefault(fallback)
    }

    private fun createChannel(channelId: String, strong: Boolean, sound: Boolean, vibration: Boolean, soundUri: Uri?) {
        val modeName = if (strong) "强提醒" else "普通提醒"
        // Strong maps to high importance, otherwise default; the visible channel name spells out
        // mode, sound and vibration.
        NotificationChannel(channelId, "$modeName · ${if (sound) "声音" else "无声"} · ${if (vibration) "震动" else "不震动"}", if (strong) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT).apply {
            // Sound is set to null when disabled, even if a URI is passed, leaving the channel
            // silent.
            setSound(if (sound) soundUri else null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            enableVibration(vibration)
            // Pattern: no delay, 200 ms on, 120 ms off, 200 ms on.
            if (vibration) vibrationPattern = longArrayOf(0, 200, 120, 200)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(this)
        }
    }

    companion object {
        const val CHANNEL_ID = "elnerix_alerts_v3_strong_s1_v1"
        /**
         * Number of distinct notification ids that alert cycles through, so for non-negative
         * message ids at most this many of its alerts show at once.
         */
        const val SYSTEM_NOTIFICATION_SLOTS = 20L
        const val LEGACY_CHANNEL_ID = "elnerix_alerts_v2"
    }
}
