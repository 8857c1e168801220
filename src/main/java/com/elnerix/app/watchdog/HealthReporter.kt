/*
 * Collects local health signals into a HealthSnapshot and sends it as JSON through ShareTransport
 * with the stored token, logging each outcome to Diagnostics. report reads free storage, uptime
 * since processStartMs, listener permission and connection, the last capture and alert times, and
 * the caller's attention flag. It then maps the transport result to a boolean.
 */
package com.elnerix.app.watchdog

import android.content.Context
import android.os.StatFs

import com.elnerix.app.SettingsStore
import com.elnerix.app.diagnostics.Diagnostics
import com.elnerix.app.sharing.ShareCredentials
import com.elnerix.app.sharing.ShareTransport
import com.elnerix.app.ui.isNotificationListenerEnabled
import com.elnerix.app.ui.RunningState

import java.io.File

class HealthReporter(
    private val context: Context,
    private val transport: ShareTransport,
    private val credentials: ShareCredentials,
    private val settings: SettingsStore,
    private val diagnostics: Diagnostics,
    private val processStartMs: Long,
) {
    /**
     * Returns true only for Result.Ok. NotConnected and every other result return false after
     * logging.
     */
    suspend fun report(listenerConnected: Boolean, needsAttention: Boolean): Boolean {
        // Measures the filesystem holding filesDir's parent, using integer division. For example,
        // 300000 free blocks of 4096 bytes are 1228800000 bytes, which is 1171 MB. Any exception
        // reports -1.
        val freeStorageMb = runCatching {
            val stat = StatFs(File(context.filesDir, "..").absolutePath)
            stat.availableBlocksLong * stat.blockSizeLong / (1024 * 1024)
        }.getOrDefault(-1L)
        val snapshot = HealthSnapshot(
            flavor = "cat",
            versionName = "0.1.24-watchdog",
            processUptimeMs = System.currentTimeMillis() - processStartMs,
            listenerGranted = isNotificationListenerEnabled(context),
            listenerConnected = listenerConnected,
            lastCaptureAt = settings.lastCaptureAt,
            lastAlertAt = RunningState.lastMatchedAlertAt.value,
            freeStorageMb = freeStorageMb,
            needsAttention = needsAttention,
            timestamp = System.currentTimeMillis(),
        )
        // Loaded on every call, so a changed token applies to the next report.
        val token = credentials.loadToken()
        val result = transport.reportHealth(snapshot.toJson(), token)
        return when (result) {
            is ShareTransport.Result.Ok -> { diagnostics.record("HEALTH_REPORT", "健康上报成功"); true }
            is ShareTransport.Result.NotConnected -> {
                // A missing backend is logged as a skip, yet it still counts as not sent.
                diagnostics.record("HEALTH_REPORT", "后端未配置，跳过上报（本地逻辑不受影响）"); false
            }
            else -> { diagnostics.record("HEALTH_REPORT", "健康上报失败: $result"); false }
        }
    }
}
