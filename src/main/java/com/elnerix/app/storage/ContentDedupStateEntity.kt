/*
 * Per rule and normalized body, records first and last receipt times, the count and the last alert
 * time; the unique index allows one row per pair.
 */
package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "content_dedup_state",
    indices = [Index(value = ["ruleId", "normalizedBody"], unique = true)],
)
data class ContentDedupStateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ruleId: Long,
    val normalizedBody: String,
    val firstReceivedAt: Long,
    val lastReceivedAt: Long,
    val count: Int,
    val lastAlertAt: Long?,
)
