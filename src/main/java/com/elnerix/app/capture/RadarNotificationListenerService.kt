package com.elnerix.app.capture

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.elnerix.app.ElneRixApp
import com.elnerix.app.di.AppContainer
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.cat.CatController

class RadarNotificationListenerService : NotificationListenerService() {
    private val handler = Handler(Looper.getMainLooper())
    private val container: AppContainer get() = (application as ElneRixApp).container

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Cancels any pending rebind retries now that the listener is bound again.
        handler.removeCallbacksAndMessages(null)
        RunningState.listenerConnected.value = true
        container.diagnostics.record("LISTENER", "通知监听已连接")
        CatController.restoreIfEnabled(this)
        val lastCapture = container.settingsStore.lastCaptureAt
        // Re-process notifications still in the shade that were posted since the last capture
        runCatching {
            // lastCapture is read once before the loop, so updates made while re-processing don't
            // move the cutoff. The bound is inclusive.
            activeNotifications?.forEach { sbn ->
                if (sbn.postTime >= lastCapture) onNotificationPosted(sbn)
            }
        }.onFailure {
            container.diagnostics.record("LISTENER_RECOVERY", "通知栏补采失败，等待后续通知")
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        handler.removeCallbacksAndMessages(null)
        RunningState.listenerConnected.value = false
        container.diagnostics.record("LISTENER", "通知监听已断开，尝试重新绑定")
        scheduleRebind(1)
    }

    override fun onDestroy() {
        // Drops queued rebind attempts so none run after the service is destroyed.
        handler.removeCallbacksAndMessages(null)
        RunningState.listenerConnected.value = false
        super.onDestroy()
    }

    private fun scheduleRebind(attempt: Int) {
        // Five attempts at most, 1+4+9+16+25 = 55 s in all before giving up.
        if (attempt > 5) {
            container.diagnostics.record("LISTENER", "重新绑定重试达上限，等待系统下次绑定")
            return
        }
        // Quadratic backoff: 1s, 4s, 9s, ...
        val delay = attempt * 1000L * attempt
        handler.postDelayed({
            // A failing rebind request is swallowed so the next attempt is still scheduled. A
            // connect or destroy cancels the chain.
            runCatching {
                requestRebind(ComponentName(this, RadarNotificationListenerService::class.java))
                container.diagnostics.record("LISTENER", "重新绑定尝试 #$attempt")
            }
            scheduleRebind(attempt + 1)
        }, delay)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val notification = sbn ?: return
        // Ignores this app's own notifications.
        if (notification.packageName == packageName) return
        try {
            val snapshot = SnapshotExtractor.extract(notification, System.currentTimeMillis())
            container.processor.submit(snapshot)
            container.settingsStore.lastCaptureAt = System.currentTimeMillis()
        } catch (t: Exception) {
            Log.e("ElneRixCapture", "持久入队失败: ${t.javaClass.simpleName}")
            RunningState.lastAlertResult.value = "通知未能保存，请检查手机剩余空间及运行帮助"
            container.diagnostics.record("ERROR", "通知持久入队失败（未确认接收）: ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
