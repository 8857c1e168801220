package com.elnerix.app

import android.content.Context

/** Platform settings backed by SharedPreferences. */
class SettingsStore(context: Context) {
    /**
     * Every setter uses apply(). The new value is readable at once, but it is written to disk in
     * the background and no failure is reported.
     */
    private val prefs =
        context.getSharedPreferences("elnerix_settings", Context.MODE_PRIVATE)

    /** 悬浮猫开关。 */
    var catEnabled: Boolean
        get() = prefs.getBoolean("cat_enabled", false)
        set(v) = prefs.edit().putBoolean("cat_enabled", v).apply()

    /** 是否暂停。 */
    var paused: Boolean
        get() = prefs.getBoolean("paused", false)
        set(v) = prefs.edit().putBoolean("paused", v).apply()

    /** 提示音 URI；null 表示未设置。 */
    var soundUri: String?
        get() = prefs.getString("sound_uri", null)
        set(v) {
            // Removing the key, rather than storing an empty string, makes the getter return null
            // again.
            if (v == null) prefs.edit().remove("sound_uri").apply()
            else prefs.edit().putString("sound_uri", v).apply()
        }

    // 悬浮猫位置；-1 = 未设过
    var catX: Float
        get() = prefs.getFloat("cat_x", -1f)
        set(v) = prefs.edit().putFloat("cat_x", v).apply()
    /**
     * Shares the -1 "never set" default with catX.
     */
    var catY: Float
        get() = prefs.getFloat("cat_y", -1f)
        set(v) = prefs.edit().putFloat("cat_y", v).apply()

    // 悬浮猫外观
    var catTheme: String
        get() = prefs.getString("cat_theme", "cream") ?: "cream"
        set(v) = prefs.edit().putString("cat_theme", v).apply()
    /**
     * Defaults to 64 dp when never set.
     */
    var catSizeDp: Int
        get() = prefs.getInt("cat_size_dp", 64)
        set(v) = prefs.edit().putInt("cat_size_dp", v).apply()
    /**
     * The setter clamps values to 0.6..1, so 0.3 is saved as 0.6 and 1.2 as 1.
     */
    var catOpacity: Float
        get() = prefs.getFloat("cat_opacity", 1f)
        set(v) = prefs.edit().putFloat("cat_opacity", v.coerceIn(0.6f, 1f)).apply()

    /** 记录保留天数，默认 0。 */
    var retentionDays: Int
        get() = prefs.getInt("retention_days", 0)
        set(v) = prefs.edit().putInt("retention_days", v).apply()

    // 最近一次采集时刻（0=从未）。
    var lastCaptureAt: Long
        get() = prefs.getLong("last_capture_at", 0L)
        set(v) = prefs.edit().putLong("last_capture_at", v).apply()

    /** 最近一次提醒时刻（0=从未）。 */
    var lastAlertAt: Long
        get() = prefs.getLong("last_alert_at", 0L)
        set(v) = prefs.edit().putLong("last_alert_at", v).apply()

    // 自检「监听断连」连续判定次数。
    var selfCheckDisconnectStreak: Int
        get() = prefs.getInt("self_check_disconnect_streak", 0)
        set(v) = prefs.edit().putInt("self_check_disconnect_streak", v).apply()
}
