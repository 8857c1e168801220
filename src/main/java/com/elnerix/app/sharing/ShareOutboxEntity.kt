/*
 * One row of the persistent outbox queue. state and nextAttemptAt decide when the DAO's due query
 * returns it, and updatedAt orders history and ages rows for pruning. recordId is unique, so
 * inserting a duplicate fails.
 */
package com.elnerix.app.sharing

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 持久队列行。 */
@Entity(
    tableName = "share_outbox",
    indices = [Index("recordId", unique = true), Index("state"), Index("nextAttemptAt")],
)
data class ShareOutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recordId: String,
    val category: String,
    val payloadJson: String,
    val state: String,
    val attempts: Int,
    val nextAttemptAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val serverReceipt: String?,
    val lastError: String?,
)
