/*
 * Message identity for dedup keys, which leave out notificationKey and notificationPostTime when
 * messageTimestamp is set.
 */
package com.elnerix.core.dedup

data class TechnicalSignature(
    val sourcePackage: String,
    val notificationKey: String,
    val conversation: String?,
    val sender: String?,
    val text: String,
    val messageTimestamp: Long?,
    val notificationPostTime: Long? = null,
)
