package com.elnerix.app.storage

/**
 * Defaults describe a new alert with no attempts and nothing submitted or delivered yet.
 */
data class PendingAlert(
    val messageId: Long,
    val mode: String,
    val sound: Boolean,
    val vibration: Boolean,
    val keywordStateIds: String,
    val attempts: Int = 0,
    val retryAt: Long = 0,
    val systemSubmitted: Boolean = false,
    val cardDelivered: Boolean = false,
)
