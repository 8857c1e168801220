/*
 * Stores diagnostic events through the DAO and keeps the table bounded. record launches recordSync
 * on the injected scope without waiting, and recordSync inserts the event, then passes the
 * returned id to trimIfNeeded. Failures other than cancellation are dropped.
 */
package com.elnerix.app.diagnostics

import com.elnerix.app.storage.DiagnosticDao
import com.elnerix.app.storage.DiagnosticEventEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 轻量内置诊断：把诊断事件写入本地数据库，并定期裁剪历史记录。
 */
class Diagnostics(
    private val dao: DiagnosticDao,
    private val scope: CoroutineScope,
) {
    /** 同步记一条诊断事件。I/O 失败仅忽略，不影响业务。 */
    suspend fun recordSync(category: String, message: String) {
        try {
            val id = dao.insert(
                DiagnosticEventEntity(
                    timestamp = System.currentTimeMillis(),
                    category = category,
                    message = message,
                )
            )
            trimIfNeeded(id)
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being dropped by the
            // next catch.
            throw cancellation
        } catch (_: Exception) {
            // 诊断落盘不应反过来打断业务
        }
    }

    /** 异步记一条诊断事件。 */
    fun record(category: String, message: String) {
        scope.launch { recordSync(category, message) }
    }

    private suspend fun trimIfNeeded(insertedId: Long) {
        // 简单裁剪：每 64 条检查一次（避免无限增长填满存储）
        if (insertedId % 64 == 0L) {
            // Runs only when the new id is a multiple of 64, so id 128 trims and 129 does not.
            dao.trimHistory()
        }
    }
}
