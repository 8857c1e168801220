/*
 * Handles the device's calls to the sharing service using a token kept in ShareCredentials.
 * ensureEnrolled creates and saves that token. Every other call reads the token first and quietly
 * does nothing without it, so enrollment has to succeed before the other calls have any effect.
 * fetchInbox follows the server's cursor through each page and writes every message to
 * ShareInboxDao.
 */
package com.elnerix.app.sharing

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/** Outbound calls to the sharing service. */
class ShareRemote(
    private val transport: ShareTransport,
    private val credentials: ShareCredentials,
    private val settings: ShareSettings,
    private val inboxDao: ShareInboxDao,
) {
    private val syncing = AtomicBoolean(false)

    /** Registers once and persists the token; reuses a saved token if there is one. */
    suspend fun ensureEnrolled(): String? {
        // A saved token ends the call here, so joinDevice only runs while no token is stored.
        credentials.loadToken()?.let { return it }
        val r = transport.joinDevice()
        if (r is ShareTransport.Result.Ok) {
            // If the body is malformed or has no token field, nothing is saved and null is
            // returned, so the next call tries joining again.
            val token = runCatching { JSONObject(r.body).getString("token") }.getOrNull()
            if (token != null) credentials.saveToken(token)
            return token
        }
        return null
    }

    suspend fun syncStatus(open: Boolean) {
        val token = credentials.loadToken() ?: return
        transport.setStatus(open, token)
    }

    suspend fun syncPreferences() {
        val token = credentials.loadToken() ?: return
        transport.setPreferences(settings.receiveCategories.map { it.name }, settings.region, token)
    }

    /** Drains the inbox page by page, storing each message as a NEW record; returns whether any was stored. */
    suspend fun fetchInbox(): Boolean {
        val token = credentials.loadToken() ?: return false
        var anySynced = false
        var cursor: String? = null
        // Each pass fetches one page. The loop stops on a non-Ok result, a missing messages array
        // or the last page, and inserts from earlier pages are kept.
        while (true) {
            val r = transport.fetchInbox(cursor, token)
            if (r !is ShareTransport.Result.Ok) break
            val body = JSONObject(r.body)
            val messages = body.optJSONArray("messages") ?: break
            for (i in 0 until messages.length()) {
                val m = messages.getJSONObject(i)
                // A message with no payload object is skipped and does not count toward the return
                // value.
                val payload = m.optJSONObject("payload") ?: continue
                // A missing remoteId makes getString throw, and that exception leaves fetchInbox,
                // since nothing here catches it.
                val remoteId = m.getString("remoteId")
                val now = System.currentTimeMillis()
                inboxDao.insert(
                    ShareInboxEntity(
                        remoteId = remoteId,
                        category = m.optString("category"),
                        title = payload.optString("title"),
                        region = if (payload.isNull("region")) null else payload.optString("region"),
                        price = if (payload.isNull("price")) null else payload.optString("price"),
                        description = payload.optString("description"),
                        contact = if (payload.isNull("contact")) null else payload.optString("contact"),
                        receivedAt = m.optLong("receivedAt", now),
                        // Default lifetime of seven days
                        expiresAt = payload.optLong("expiresAt", now + 7 * 86_400_000L),
                        isRead = false,
                        state = "NEW",
                    )
                )
                anySynced = true
            }
            // Paging continues only when hasMore is true and a cursor string is present. If
            // hasMore is true but there is no cursor, the cursor becomes null and the loop ends.
            cursor = if (body.optBoolean("hasMore", false)) body.optString("cursor", null) else null
            if (cursor == null) break
        }
        return anySynced
    }
}
