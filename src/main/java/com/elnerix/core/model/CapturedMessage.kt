/*
 * Immutable record of one captured notification message, holding its source app, notification
 * identity, receipt time, optional post and message times, optional conversation and sender
 * details, and raw and body text.
 */
package com.elnerix.core.model

data class CapturedMessage(
    val id: Long = 0,
    val sourcePackage: String,
    val sourceAppName: String,
    val notificationKey: String,
    val notificationId: Int = 0,
    val tag: String? = null,
    val deviceReceivedAt: Long,
    val postTime: Long? = null,
    val messageTime: Long? = null,
    val conversationName: String? = null,
    val senderName: String? = null,
    val senderId: String? = null,
    val rawText: String,
    val body: String,
    val reliability: Reliability = Reliability.UNKNOWN,
    val parserVersion: Int = PARSER_VERSION,
) {
    companion object {
        /**
         * Stamped onto every record whose parserVersion is not given explicitly.
         */
        const val PARSER_VERSION = 1
    }
}
