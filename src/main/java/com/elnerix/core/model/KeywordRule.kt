package com.elnerix.core.model

/** Keyword rule for an app, with optional scope filters and alert settings. */
data class KeywordRule(
    val id: Long,
    val appPackage: String,
    val keywords: List<String>,
    val matchMode: MatchMode = MatchMode.ANY,
    val scopeInclude: List<String> = emptyList(),
    val scopeExclude: List<String> = emptyList(),
    val alertMode: AlertMode = AlertMode.NORMAL,
    val soundEnabled: Boolean = false,
    val vibrationEnabled: Boolean = false,
    /** Repeat interval in minutes; 360 = 6 hours. */
    val repeatIntervalMinutes: Int = 360,
    val enabled: Boolean = true
)
