/*
 * Runs one self-check of the notification listener: it reads permission and connection state,
 * restarts the watchdog service and logs the snapshot. When permission is granted but the listener
 * is disconnected, it asks the system to rebind. It keeps a disconnect streak in the settings
 * store across runs, so three or more such runs in a row are reported as needing attention. Health
 * reporting and the early-morning receipt pruning swallow their own errors, and the run ends in
 * success.
 */
package com.elnerix.app.maintenance

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.elnerix.app.ElneRixApp
import com.elnerix.app.capture.RadarNotificationListenerService
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.isNotificationListenerEnabled
import com.elnerix.app.watchdog.HealthReporter
import com.elnerix.app.watchdog.WatchdogService
import java.util.Calendar

/**
 * 周期自检：检查通知监听的授权与连接状态，已授权未连接时请求重新绑定；
 * 连续断开 3 次及以上视为 BLOCKED 状态上报，并在凌晨清理过期回执。
 */
class SelfCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as ElneRixApp).container
        val granted = isNotificationListenerEnabled(applicationContext)
        val connected = RunningState.listenerConnected.value

        // 兜底拉起 Watchdog 服务
        WatchdogService.start(applicationContext)

        container.diagnostics.recordSync(
            "LISTENER_CHECK",
            "定时自检：授权=$granted 连接=$connected"
        )

        // 授权=true && 连接=false → 重绑请求
        if (granted && !connected) {
            // runCatching turns an exception from requestRebind into rebound=false rather than
            // failing the run.
            val rebound = runCatching {
                NotificationListenerService.requestRebind(
                    ComponentName(applicationContext, RadarNotificationListenerService::class.java)
                )
            }.isSuccess
            container.diagnostics.recordSync(
                "RECOVERY",
                "定时自检发现已授权未连接，请求重新绑定成功=$rebound"
            )
        }
        // 连续断开计数：授权 && !connected 累加，否则清零。
        // 连续 3 次及以上才上报 BLOCKED 状态。
        val streak = if (granted && !connected) {
            // For example, a stored streak of 2 plus another granted-but-disconnected run gives 3,
            // so stateBlocked becomes true; any other run resets the streak to 0.
            container.settingsStore.selfCheckDisconnectStreak + 1
        } else {
            0
        }
        container.settingsStore.selfCheckDisconnectStreak = streak
        val stateBlocked = streak >= 3

        // 上报健康状态；失败不影响自检结果。
        try {
            HealthReporter(
                context = applicationContext,
                transport = container.shareTransport,
                credentials = container.shareCredentials,
                settings = container.settingsStore,
                diagnostics = container.diagnostics,
                processStartMs = (applicationContext as ElneRixApp).processStartMs,
            ).report(listenerConnected = connected, needsAttention = stateBlocked)
        } catch (_: Throwable) {
            // 上报失败静默跳过，不破坏自检
        }
        // 凌晨 1–2 点清理 7 天前的回执
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Matches hours 1 and 2, so pruning can happen on any run between 01:00 and 02:59 local
        // time.
        if (hour in 1..2) {
            try {
                val reliability = container.database.reliabilityDao()
                // The cutoff is now minus 604,800,000 ms, which is 7 × 24 × 3600 × 1000, or seven
                // days.
                reliability.pruneReceipts(
                    System.currentTimeMillis() - 604_800_000L
                )
            } catch (_: Throwable) {
            }
        }
        return Result.success()
    }

    companion object {
        const val PERIODIC_NAME = "elnerix_self_check"
        const val BOOT_NAME = "elnerix_self_check_boot"
    }
}
