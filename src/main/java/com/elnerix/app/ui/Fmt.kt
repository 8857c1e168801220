/*
 * Turns stored message fields into short Chinese phrases for display: timestamps, category id
 * lists, alert mode names, match reasons and dedup counters. The functions keep no state. Both
 * time and dedupInfo compare against the device clock and default locale at call time, and
 * dedupInfo builds its text from time and duration.
 */
package com.elnerix.app.ui

import com.elnerix.core.category.Category
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 普通用户看的时间 / 类别名 / 去重文案格式化。 */
object Fmt {
    /** "今天 14:02" / "昨天 09:30" / "5月15日 14:02"。 */
    fun time(millis: Long): String {
        // A zero or negative timestamp counts as unset and gives an empty string.
        if (millis <= 0L) return ""
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
        return when {
            isSameDay(cal, now) -> "今天 $hhmm"
            // Cloning keeps now unchanged. Subtracting a day also crosses year boundaries, so
            // January 1 compares against December 31 of the previous year.
            isSameDay(cal, (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }) -> "昨天 $hhmm"
            else -> SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(Date(millis))
        }
    }

    private fun isSameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /** 类别 id 列表（CSV）→ 人话名。labels 为 id→名称，缺失时回退 Category 的显示名，再回退 id 本身。 */
    fun categoryLabels(csv: String?, labels: Map<String, String> = emptyMap()): String {
        if (csv.isNullOrBlank()) return ""
        // Each id is looked up in labels, then as a Category name. An unknown name makes valueOf
        // fail, and the raw id is shown instead. Ids are not trimmed, so "A, B" looks up " B".
        return csv.split(',').joinToString("、") { id ->
            labels[id]
                ?: runCatching { Category.valueOf(id).displayName }.getOrElse { id }
        }
    }

    /**
     * Any other name, including null, shows as not alerted.
     */
    fun alertModeLabel(name: String?): String = when (name) {
        "NORMAL" -> "普通提醒"
        "STRONG" -> "强提醒"
        "SAVE_ONLY" -> "只保存"
        else -> "未提醒"
    }

    /** matchReason（可含关键词/'盯着'/去重短语）→ 一句人话。 */
    fun matchReasonFriendly(csv: String?): String {
        if (csv.isNullOrBlank()) return ""
        // These are substring checks, so phrase order in csv does not matter. The dedup phrase
        // only changes the keyword wording and adds nothing on its own.
        val keyword = csv.contains("关键词")
        val watch = csv.contains("盯着")
        val suppressed = csv.contains("内容去重抑制")
        val parts = mutableListOf<String>()
        if (keyword) parts += if (suppressed) "看到了你关心的词，刚才已经提醒过" else "看到了你关心的词"
        if (watch) parts += "等到了你盯着的消息"
        return if (parts.isEmpty()) "找到了你关心的消息" else parts.joinToString("、")
    }

    /** 距某时刻的可读时长："刚刚" / "12 分钟" / "2 小时" / "3 天"。 */
    fun duration(ms: Long): String {
        // Negative spans and anything under one minute both read as "just now" (刚刚).
        if (ms < 0 || ms < 60_000L) return "刚刚"
        // Integer division truncates at each step: 119 minutes gives 1 hour, and 47 hours gives 1
        // day.
        val m = ms / 60_000L
        if (m < 60) return "$m 分钟"
        val h = m / 60
        if (h < 24) return "$h 小时"
        return "${h / 24} 天"
    }

    /**
     * 把去重字段汇总成一句人话（返回空串 ⇒ 不需要显示，即没有去重历史）。
     * count==1 只表达"首次出现"；只有真正重复（count>1）才显示重复次数与时间。
     */
    fun dedupInfo(firstAt: Long?, lastAt: Long?, count: Int?, lastAlertAt: Long?, now: Long): String {
        // A null count is treated as 0, which means no dedup history and an empty result.
        val c = count ?: 0
        if (c <= 0) return ""
        if (c == 1) {
            return if (firstAt != null) "首次出现 · ${time(firstAt)}" else "首次出现"
        }
        // c > 1：展开次数、首次、最近与距上次提醒
        val parts = mutableListOf<String>()
        parts += "重复第 $c 次出现"
        if (firstAt != null) parts += "首次 ${time(firstAt)}"
        if (lastAt != null) parts += "最近 ${time(lastAt)}"
        // For example, an alert 90 minutes before now shows as 1 小时, because hours truncate.
        if (lastAlertAt != null) parts += "距上次提醒 ${duration(now - lastAlertAt)}"
        return parts.joinToString(" · ")
    }
}
