/*
 * Periodically sends the queued share batch once sharing is enabled and a policy is available. It
 * refreshes the policy first, then, under night batching, sends only inside the night window. Only
 * a send failure asks WorkManager to retry; every other early exit reports success so the queue
 * waits for the next run.
 */
package com.elnerix.app.sharing

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.elnerix.app.ElneRixApp
import java.util.Calendar

/**
 * 周期性合作上传：处理待发队列。
 * 夜间批量模式下仅在配置的夜间窗口内发送；其它模式立即发送。
 */
class ShareUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as ElneRixApp).container
        if (!container.shareSettings.enabled) return Result.success()

        container.sharePolicyManager.refreshSuspend() // 拉取最新策略
        // No policy means nothing is sent, yet the run still counts as successful.
        val policy = container.sharePolicyManager.currentPolicy() ?: return Result.success()

        if (policy.scheduleMode == "BATCH_NIGHT" &&
            !inNightWindow(policy.nightWindowStart, policy.nightWindowEnd)
        ) {
            return Result.success() // 非夜间，待发队列保留到下次
        }
        return try {
            container.shareSender.sendDueBatch()
            Result.success()
        } catch (e: Throwable) {
            Result.retry()
        }
    }

    private fun inNightWindow(start: String?, end: String?): Boolean {
        val s = start ?: return false
        val e = end ?: return false
        val now = Calendar.getInstance()
        val minutes = minutesOfDay(now)
        val sm = parseMinutes(s) ?: return false
        val em = parseMinutes(e) ?: return false
        // Both ends are inclusive; for 22:00–06:00, sm=1320 > em=360 so the window wraps midnight:
        // 23:30 (1410) and 05:00 (300) are inside, 12:00 (720) is not.
        return if (sm <= em) minutes in sm..em else (minutes >= sm || minutes <= em)
    }

    private fun minutesOfDay(c: Calendar): Int = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]

    /**
     * Accepts only two colon-separated integers with no range check, so "25:99" yields 1599.
     */
    private fun parseMinutes(hhmm: String): Int? {
        val parts = hhmm.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return h * 60 + m
    }

    companion object {
        const val PERIODIC_NAME = "elnerix_share_upload"
    }
}
