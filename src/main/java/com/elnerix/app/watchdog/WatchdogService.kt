/*
 * Runs a foreground service that checks the notification listener connection and the floating cat,
 * asking for a rebind or restarting the cat when either has dropped. onStartCommand decides
 * whether the service should run at all, moves it to the foreground and starts a main-thread
 * heartbeat. The heartbeat and the unlock receiver both call tick. onDestroy cancels the heartbeat
 * and unregisters the receiver. The companion's start and stop send the matching service intents,
 * and startSpecialUseForeground picks the foreground call by API level.
 */
package com.elnerix.app.watchdog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.elnerix.app.MainActivity
import com.elnerix.app.R
import com.elnerix.app.ElneRixApp
import com.elnerix.app.capture.RadarNotificationListenerService
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.cat.CatController
import com.elnerix.app.ui.isNotificationListenerEnabled

/**
 * 全局“锚定”服务。
 *
 * 它作为前台服务常驻后台，职责是守住消息链路：
 * - 定期心跳（[HEARTBEAT_MS]）：已授权监听但 [RadarNotificationListenerService] 未连接时，
 *   请求系统重新绑定它；
 * - 用户解锁手机时（[Intent.ACTION_USER_PRESENT]）立即补一次检查；
 * - 悬浮猫已开启但未运行且有悬浮窗权限时，把它重新拉起。
 *
 * 悬浮猫未开启且监听未授权时自行停止。
 */
class WatchdogService : Service() {

    /**
     * Every heartbeat post goes through this main-looper handler, so tick runs on the main thread
     * and removeCallbacksAndMessages(null) clears all pending heartbeats at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The runnable reschedules itself after each run, even when tick throws, because runCatching
     * swallows the failure before the next post.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            runCatching { tick() }
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * Only the user-present action triggers a check, and any exception from tick is swallowed
     * inside the receiver.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Intent.ACTION_USER_PRESENT) runCatching { tick() }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // 屏幕解锁监听是动态的，在 onCreate 注册。
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (application as ElneRixApp).container
        val settings = container.settingsStore
        // Either condition alone keeps the service running: a granted listener still needs
        // guarding when the cat is off, and the reverse.
        val shouldRun = settings.catEnabled || isNotificationListenerEnabled(this)
        // Neither the cat nor the listener needs guarding, so it stops and asks the system not to
        // recreate it.
        if (!shouldRun) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A failed move to the foreground is swallowed here, and the heartbeat is still armed
        // below.
        runCatching { startForegroundCompat() }
        // Clearing before posting stops repeated start commands from stacking heartbeat chains, so
        // three starts in a row still give one tick every five minutes.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(heartbeat, HEARTBEAT_MS)
        container.diagnostics.record("WATCHDOG", "守护服务已启动（锚定进程）")
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // registers the receiver again.
        return START_STICKY
    }

    /** 一次守护心跳：拉回监听绑定、补拉悬浮猫。 */
    private fun tick() {
        val container = (application as ElneRixApp).container

        // 1) 用户授权了监听但未连接时，主动请求重绑。
        if (isNotificationListenerEnabled(this) && !RunningState.listenerConnected.value) {
            // The rebind request can throw, and that is caught so the cat check below still runs.
            runCatching {
                NotificationListenerService.requestRebind(
                    ComponentName(this, RadarNotificationListenerService::class.java),
                )
            }
            // This is recorded whether or not the rebind request succeeded.
            container.diagnostics.record("WATCHDOG", "监听掉线，已请求系统重新绑定")
        }

        // 2) 悬浮猫：开着但没在跑（且有权限）就拉起来；权限被撤则不会硬起。
        if (container.settingsStore.catEnabled && !CatController.running.value &&
            Settings.canDrawOverlays(this)
        ) {
            // This needs the overlay permission checked above. If that permission is revoked, the
            // cat is never restarted here.
            runCatching { CatController.restoreIfEnabled(this) }
        }
    }

    private fun startForegroundCompat() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel with the same id on later starts does not add a second channel.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "守护通知", NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false) },
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts. Tapping
        // the notification opens MainActivity.
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${getString(R.string.app_name)}守护中")
            .setContentText("正在后台守护消息监听，避免漏报与失效")
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .setShowWhen(false)
            .build()
        // NOTIF_ID identifies this ongoing notification, and reusing it on later starts replaces
        // the earlier one.
        startSpecialUseForeground(NOTIF_ID, notif)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the self-posting heartbeat would keep running tick after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        // Unregistering a receiver that is not registered throws, and that exception is swallowed
        // here.
        runCatching { unregisterReceiver(screenReceiver) }
        (application as ElneRixApp).container.diagnostics.record("WATCHDOG", "守护服务停止")
    }

    companion object {
        const val CHANNEL_ID = "elnerix_watchdog"
        const val NOTIF_ID = 2002

        /** 每 5 分钟心跳一次。 */
        const val HEARTBEAT_MS = 5 * 60_000L

        /** 启动守护前台服务；失败时记入诊断。 */
        fun start(context: Context) {
            // Any exception from the start request is caught, and its message is recorded in
            // diagnostics when the application is an ElneRixApp.
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, WatchdogService::class.java),
                )
            }.onFailure { e ->
                (context.applicationContext as? ElneRixApp)?.container?.diagnostics
                    ?.record("WATCHDOG", "启动守护服务失败: ${e.message}")
            }
        }

        /** 停止守护。 */
        fun stop(context: Context) {
            // A failure to stop is ignored without being recorded.
            runCatching { context.stopService(Intent(context, WatchdogService::class.java)) }
        }
    }
}

/** Goes to the foreground as a special-use service; from API 34 a foreground service type must be given. */
internal fun Service.startSpecialUseForeground(id: Int, notification: Notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
        // Below API 34 the two-argument overload is used without a service type.
        @Suppress("DEPRECATION")
        startForeground(id, notification)
    }
}
