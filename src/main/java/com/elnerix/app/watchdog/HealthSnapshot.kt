/*
 * Holds one health report and writes it as a flat JSON object with a string template, without a
 * JSON library.
 */
package com.elnerix.app.watchdog

/** Local health signals. Never includes chat contents. */
data class HealthSnapshot(
    val flavor: String,
    val versionName: String,
    val processUptimeMs: Long,
    val listenerGranted: Boolean,
    val listenerConnected: Boolean,
    val lastCaptureAt: Long,
    val lastAlertAt: Long,
    val freeStorageMb: Long,
    val needsAttention: Boolean,
    val timestamp: Long,
) {
    /**
     * Numbers and booleans go in unquoted, so a freeStorageMb of -1 appears as -1. The string
     * fields are inserted without escaping, so they must not contain quotes or backslashes.
     */
    fun toJson(): String = """{"flavor":"$flavor","versionName":"$versionName","processUptimeMs":$processUptimeMs,"listenerGranted":$listenerGranted,"listenerConnected":$listenerConnected,"lastCaptureAt":$lastCaptureAt,"lastAlertAt":$lastAlertAt,"freeStorageMb":$freeStorageMb,"needsAttention":$needsAttention,"timestamp":$timestamp}"""
}
