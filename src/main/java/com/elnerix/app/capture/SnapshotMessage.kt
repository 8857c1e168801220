package com.elnerix.app.capture

/** One message of a messaging-style notification; sender and timestamp may be unknown. */
data class SnapshotMessage(
    val sender: String?,
    val text: String,
    val timestamp: Long?,
)
