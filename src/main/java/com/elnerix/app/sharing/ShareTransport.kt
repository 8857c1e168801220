/*
 * Sends JSON requests to a configured backend and turns every outcome into a Result. A 2xx reply
 * becomes Ok, any other status becomes Rejected with the response body, a thrown exception becomes
 * TransportError, and a null base URL gives NotConnected before any I/O. Each endpoint method goes
 * through request, which moves to Dispatchers.IO. There it uses the OkHttp client with DohDns when
 * dohClient is non-null, otherwise HttpURLConnection, and logs the status with the elapsed time.
 * Failures are logged with up to five causes.
 */
package com.elnerix.app.sharing

import android.util.Log
import com.elnerix.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Radar Cat 后端 HTTP 客户端。无 base URL → NotConnected。
 * 默认走 HttpURLConnection；DEBUG 构建下改走带 DoH 解析的 OkHttp transport。
 */
class ShareTransport(private val baseUrl: String?) {

    /** 目标主机名：用于日志及 DoH 解析。 */
    private val targetHost: String? = baseUrl?.let { runCatching { URI(it).host }.getOrNull() }

    /**
     * 仅 DEBUG 构建且能解析出目标主机时，用 DoH 解析目标主机；否则为 null，走 HttpURLConnection。
     */
    internal val dohClient: OkHttpClient? by lazy {
        val host = targetHost
        // This is built once, on first access, by lazy; a release build or a null host leaves it
        // null, so every request uses HttpURLConnection.
        if (BuildConfig.DEBUG && host != null) {
            Log.w("ShareNet", "DoH·启用加密 DNS，目标域名 $host")
            OkHttpClient.Builder()
                .dns(DohDns(host))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        } else null
    }

    /**
     * Sealed, so callers can match all four outcomes exhaustively; Rejected.reason holds the raw
     * response body, not a parsed message.
     */
    sealed class Result {
        data class Ok(val body: String) : Result()
        data class Rejected(val status: Int, val reason: String) : Result()
        data class TransportError(val message: String) : Result()
        object NotConnected : Result()
    }

    private suspend fun request(method: String, path: String, body: String?, token: String?): Result {
        // Returns NotConnected with no thread switch and no logging when no base URL was given.
        val base = baseUrl ?: return Result.NotConnected
        return withContext(Dispatchers.IO) {
            val start = System.currentTimeMillis()
            val client = dohClient
            val result = if (client != null) {
                requestViaOkHttp(client, method, base + path, body, token)
            } else {
                // HttpURLConnection 主干
                requestViaHttpUrlConnection(method, base + path, body, token)
            }
            // Elapsed time spans the whole call, including DNS, connect and reading the body.
            val cost = System.currentTimeMillis() - start
            when (result) {
                is Result.Ok -> Log.w("ShareNet", "DoH·成功 $method $path 状态200 耗时${cost}ms")
                is Result.Rejected -> Log.w("ShareNet", "DoH·HTTP $method $path 状态${result.status} 耗时${cost}ms")
                else -> Unit
            }
            result
        }
    }

    /** DoH 实验 transport：经 OkHttp（DoH 解析）发出请求。 */
    internal fun requestViaOkHttp(client: OkHttpClient, method: String, url: String, body: String?, token: String?): Result =
        try {
            val mediaType = "application/json".toMediaType()
            val reqBody: RequestBody? = when {
                body != null -> body.toRequestBody(mediaType)
                // OkHttp rejects POST and PUT without a body, so bodiless calls such as joinDevice
                // send an empty one with no content type.
                method == "POST" || method == "PUT" -> ByteArray(0).toRequestBody(null)
                else -> null
            }
            val req = Request.Builder().url(url).method(method, reqBody).apply {
                if (token != null) header("Authorization", "Bearer $token")
            }.build()
            client.newCall(req).execute().use { resp ->
                val rb = resp.body?.string().orEmpty()
                if (resp.code in 200..299) Result.Ok(rb) else Result.Rejected(resp.code, rb)
            }
        } catch (t: Throwable) {
            // Catching Throwable turns any failure, including OkHttp's IllegalArgumentException
            // for a malformed URL, into TransportError.
            logFailure(method, url, t)
            Result.TransportError(t.message ?: "网络错误")
        }

    /** HttpURLConnection 主干（DoH 未启用时的唯一路径）。 */
    internal fun requestViaHttpUrlConnection(method: String, url: String, body: String?, token: String?): Result =
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
            }
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            // The body is written only after every header is set, because headers cannot change
            // once the output stream is opened.
            if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val resp = if (code in 200..299) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // errorStream can be null when the server sent no body, so the reason falls back
                // to an empty string.
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            if (code in 200..299) Result.Ok(resp) else Result.Rejected(code, resp)
        } catch (t: Throwable) {
            // 记录失败及 cause 链
            logFailure(method, url, t)
            Result.TransportError(t.message ?: "网络错误")
        }

    private fun logFailure(method: String, url: String, t: Throwable) {
        // Strips the base URL so that only the path is logged; a URL of base + "/health" logs
        // "/health", and a null base strips nothing.
        val path = url.removePrefix(baseUrl ?: "")
        Log.w("ShareNet", "请求失败 $method $path -> ${t.javaClass.name}: ${t.message}")
        var c: Throwable? = t.cause
        var depth = 0
        // Logs at most five levels, cause[0] to cause[4], which also bounds a chain that loops.
        while (c != null && depth < 5) {
            Log.w("ShareNet", "  cause[$depth] ${c.javaClass.name}: ${c.message}")
            c = c.cause; depth++
        }
    }

    suspend fun healthCheck(): Result = request("GET", "/health", null, null)
    suspend fun reportHealth(payload: String, token: String?): Result =
        request("POST", "/device/health", payload, token)
    suspend fun joinDevice(): Result = request("POST", "/device/join", null, null)
    suspend fun setStatus(open: Boolean, token: String): Result =
        request("POST", "/share/status", """{"open":$open}""", token)
    suspend fun setPreferences(categories: List<String>, region: String?, token: String): Result {
        // JSONObject.quote escapes each name, so a and b become "a","b" inside the brackets.
        val cats = categories.joinToString(",") { JSONObject.quote(it) }
        // A null region is sent as JSON null, not left out.
        val reg = region?.let { JSONObject.quote(it) } ?: "null"
        return request("PUT", "/preferences", """{"categories":[$cats],"region":$reg}""", token)
    }
    suspend fun uploadBatch(payload: String, token: String?): Result =
        request("POST", "/share/batch", payload, token)
    suspend fun fetchInbox(cursor: String?, token: String): Result {
        // A null cursor adds no query string, so the path is just /share/inbox.
        val q = if (cursor != null) "?cursor=$cursor" else ""
        return request("GET", "/share/inbox$q", null, token)
    }
    suspend fun fetchPolicy(): Result = request("GET", "/policy", null, null)
}
