package com.elnerix.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elnerix.app.alerts.AlertCoordinator

// 各项系统设置的实时状态。

fun isNotificationListenerEnabled(context: Context): Boolean =
    context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

/** Below Android 13 posting needs no runtime permission. */
fun hasPostNotificationsPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/** Notifications are on for the app and the default alert channel is not switched off. */
fun isAlertChannelEnabled(context: Context): Boolean {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.areNotificationsEnabled() &&
        nm.getNotificationChannel(AlertCoordinator.CHANNEL_ID)?.importance != NotificationManager.IMPORTANCE_NONE
}

fun isOverlayGranted(context: Context): Boolean = Settings.canDrawOverlays(context)

fun isBatteryOptimizationExempt(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
