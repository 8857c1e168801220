/*
 * Takes due outbox records, keeps those whose category the current policy allows, and uploads them
 * as one JSON batch with the stored token. The transport result then decides each record's state.
 * Receipts set states one record at a time, while failures and server errors apply a backoff. Any
 * other rejection marks the whole batch REJECTED. Every state change goes through the outbox DAO
 * with clock timestamps.
 */
package com.elnerix.app.sharing

import com.elnerix.app.diagnostics.Diagnostics
import com.elnerix.app.storage.AppDatabase
import com.elnerix.core.sharing.ShareCategory
import com.elnerix.core.time.Clock
import org.json.JSONArray
import org.json.JSONObject

/**
 * 发送器：按当前有效策略与批量上限从发件箱取出到期批次发送，并按服务端回执更新状态。
 * 未启用、策略缺失或暂停、无服务器地址时本轮不发送。
 * 仅发送策略允许的类别；回执缺失的记录保持 RETRY。
 */
class ShareSender(
    private val db: AppDatabase,
    private val settings: ShareSettings,
    private val policyManager: SharePolicyManager,
    private val transport: ShareTransport,
    private val credentials: ShareCredentials,
    private val clock: Clock,
    private val diagnostics: Diagnostics
) {
    /** 发送一轮。返回 true 表示本轮已处理（发送、拒绝或失败退避），false 表示本轮不发送。 */
    suspend fun sendDueBatch(): Boolean {
        if (!settings.enabled) return false
        val policy = policyManager.currentPolicy()
        if (policy == null) { diagnostics.record("SHARE_SKIP", "无有效策略，暂停发送"); return false }
        if (policy.sharePaused) { diagnostics.record("SHARE_SKIP", "策略暂停分享"); return false }

        val dao = db.shareOutboxDao()
        val now = clock.millis()
        // The clamp keeps the batch size between 1 and 200, so a policy value of 0 becomes 1 and
        // 500 becomes 200.
        val limit = policy.maxBatchSize.coerceIn(1, 200)
        val due = dao.due(now, limit)
        if (due.isEmpty()) return false
        val eligible = due.filter { e ->
            val cat = runCatching { ShareCategory.fromName(e.category) }.getOrNull() ?: return@filter false
            policy.categoryAllowed(cat)
        }
        // Due records that are all filtered out are left untouched, and the round reports false.
        if (eligible.isEmpty()) return false

        val payload = JSONObject().apply {
            put("records", JSONArray().apply {
                eligible.forEach { e ->
                    put(JSONObject().apply {
                        put("recordId", e.recordId)
                        // The stored payload string is embedded as a JSON object, not as a string.
                        // Malformed JSON throws out of sendDueBatch before anything is uploaded.
                        put("payload", JSONObject(e.payloadJson))
                    })
                }
            })
        }.toString()
        val token = credentials.loadToken()
        val result = transport.uploadBatch(payload, token)
        when (result) {
            is ShareTransport.Result.NotConnected -> {
                diagnostics.record("SHARE_SKIP", "无服务器地址，不发送")
                return false
            }
            is ShareTransport.Result.TransportError -> {
                backoff(eligible, result.message)
                return true
            }
            is ShareTransport.Result.Rejected -> {
                // A server error or an expired token passes, so the batch backs off and retries.
                if (result.status >= 500 || result.status == 401) {
                    backoff(eligible, "服务端拒绝(${result.status})")
                    return true
                }
                // Any other status rejects every record in the batch, and none is retried.
                eligible.forEach { dao.update(it.copy(state = "REJECTED",
                    lastError = "服务端拒绝(${result.status})", updatedAt = clock.millis())) }
                diagnostics.record("SHARE_REJECT", "服务端拒绝: ${result.status}")
                return true
            }
            is ShareTransport.Result.Ok -> {
                applyReceipts(eligible, result.body)
                return true
            }
        }
    }

    private suspend fun applyReceipts(sent: List<ShareOutboxEntity>, body: String) {
        // An unparsable body yields no receipts, so every sent record stays RETRY without its
        // attempts or next attempt time changing.
        val receipts = runCatching {
            // A missing "results" array gives an empty map. A missing recordId makes getString
            // throw, which drops every receipt. If a recordId appears twice, associate keeps the
            // last entry.
            val arr = JSONObject(body).optJSONArray("results")
            (0 until (arr?.length() ?: 0)).associate { i ->
                val o = arr!!.getJSONObject(i)
                o.getString("recordId") to (o.optString("status") to o.optString("reason", ""))
            }
        }.getOrDefault(emptyMap())

        val dao = db.shareOutboxDao()
        val now = clock.millis()
        sent.forEach { e ->
            val r = receipts[e.recordId]
            // Statuses are matched case-sensitively. An unknown status such as "pending" maps to
            // RETRY without incrementing attempts.
            val newState = when {
                r == null -> "RETRY"        // 收据缺失：重试
                r.first == "ok" -> "CONFIRMED"  // 仅 ok 才核销
                r.first == "rejected" -> "REJECTED"
                else -> "RETRY"
            }
            dao.update(e.copy(
                state = newState,
                serverReceipt = if (newState == "CONFIRMED") body else e.serverReceipt,
                lastError = if (r != null && r.first != "ok") r.second else e.lastError,
                updatedAt = now
            ))
        }
        val confirmed = sent.count { receipts[it.recordId]?.first == "ok" }
        diagnostics.record("SHARE_SENT", "发送 ${sent.size} 条，确认 $confirmed 条")
    }

    private suspend fun backoff(records: List<ShareOutboxEntity>, error: String) {
        val dao = db.shareOutboxDao()
        val now = clock.millis()
        records.forEach { e ->
            val attempts = e.attempts + 1
            val maxAttempts = 5
            // The fifth consecutive backoff marks the record REJECTED, although nextAttemptAt is
            // still written.
            val nextState = if (attempts >= maxAttempts) "REJECTED" else "RETRY"
            // Attempts 1, 2, 3 and 4 give delays of 60, 120, 240 and 480 minutes. The exponent is
            // capped at 5, so the delay peaks at 960 minutes, below the 1440 cap.
            val delay = minOf(30L * (1 shl attempts.coerceAtMost(5)), 24 * 60L) // 分钟，封顶 24h
            dao.update(e.copy(
                state = nextState,
                attempts = attempts,
                nextAttemptAt = now + delay * 60_000L,
                lastError = error,
                updatedAt = now
            ))
        }
        diagnostics.record("SHARE_RETRY", "发送失败，退避 ${records.size} 条: $error")
    }
}
