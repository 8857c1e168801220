/*
 * Keeps the sharing options in a private SharedPreferences file. Each property reads its key on
 * every get and writes with apply() on set, so the object caches nothing. Categories are stored as
 * one comma-joined string of enum names, and region stays absent until it is set to a non-blank
 * value. The source allowlist is not stored; it is read from SharePolicyValidator.
 */
package com.elnerix.app.sharing

import android.content.Context
import android.content.SharedPreferences
import com.elnerix.core.sharing.ShareCategory
import com.elnerix.core.sharing.SharePolicyValidator

/**
 * 共享功能本地设置（SharedPreferences）。
 */
class ShareSettings(context: Context) {
    private val prefs = context.getSharedPreferences("elnerix_share", Context.MODE_PRIVATE)

    /** 共享开关，默认关。 */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) { prefs.edit().putBoolean("enabled", v).apply() }

    /** 条款确认标记，默认 false。 */
    var acknowledged: Boolean
        get() = prefs.getBoolean("acknowledged", false)
        set(v) { prefs.edit().putBoolean("acknowledged", v).apply() }

    /** 接收分类偏好，默认 = 全部已声明分类；无法识别的名称被忽略。 */
    var receiveCategories: Set<ShareCategory>
        get() {
            // A missing key falls back to the names of every DECLARED category, so the default
            // round-trips to that same set.
            val raw = prefs.getString("receiveCategories", null)
                ?: ShareCategory.DECLARED.joinToString(",") { it.name }
            // Each piece is trimmed and passed to fromName; pieces it maps to null are dropped,
            // and duplicates collapse in toSet.
            return raw.split(',').mapNotNull { ShareCategory.fromName(it.trim()) }.toSet()
        }
        set(v) {
            prefs.edit().putString("receiveCategories", v.joinToString(",") { it.name }).apply()
        }

    /** 地区粗粒度，默认关（null）；设为空白即清除。 */
    var region: String?
        get() = prefs.getString("region", null)
        set(v) {
            if (v.isNullOrBlank()) prefs.edit().remove("region").apply()
            else prefs.edit().putString("region", v).apply()
        }

    /** 来源白名单，= 已声明源。 */
    val allowedSources: Set<String> get() = SharePolicyValidator.DECLARED_SOURCES
}
