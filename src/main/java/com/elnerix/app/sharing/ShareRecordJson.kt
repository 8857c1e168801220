/*
 * Converts a ShareRecord to and from a JSONObject string. Encode and decode use the same field
 * names. Nullable fields are written as JSONObject.NULL so that decode can use isNull to restore
 * them as null rather than as text. Decode turns any parse error, or a category name that
 * ShareCategory does not recognise, into a null result.
 */
package com.elnerix.app.sharing

import com.elnerix.core.sharing.ShareCategory
import com.elnerix.core.sharing.ShareRecord

import org.json.JSONObject

/**
 * Stable local JSON form of a ShareRecord.
 */
object ShareRecordJson {

    fun encode(r: ShareRecord): String = JSONObject().apply {
        put("recordId", r.recordId)
        put("category", r.category.name)
        put("title", r.title)
        // JSONObject.NULL keeps the key present and marked null; the isNull checks in decode
        // depend on this.
        put("region", r.region ?: JSONObject.NULL)
        put("price", r.price ?: JSONObject.NULL)
        put("description", r.description)
        put("contact", r.contact ?: JSONObject.NULL)
        put("sourceTime", r.sourceTime ?: JSONObject.NULL)
        put("receivedAt", r.receivedAt)
        put("expiresAt", r.expiresAt)
        put("policyVersion", r.policyVersion)
    }.toString()

    /** Returns null on any parse/validation failure. */
    fun decode(json: String): ShareRecord? = runCatching {
        val o = JSONObject(json)
        // Only recordId and category are required: getString throws if either is missing, and
        // runCatching turns that into null. The remaining fields fall back to opt defaults, so 0
        // for the times and version.
        ShareRecord(
            recordId = o.getString("recordId"),
            category = ShareCategory.fromName(o.getString("category")) ?: return null,
            title = o.optString("title"),
            region = if (o.isNull("region")) null else o.optString("region"),
            price = if (o.isNull("price")) null else o.optString("price"),
            description = o.optString("description"),
            contact = if (o.isNull("contact")) null else o.optString("contact"),
            sourceTime = if (o.isNull("sourceTime")) null else o.optLong("sourceTime"),
            receivedAt = o.optLong("receivedAt"),
            expiresAt = o.optLong("expiresAt"),
            policyVersion = o.optInt("policyVersion"),
        )
    }.getOrNull()
}
