package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 诊断日志 DB 条目。 */
@Entity(tableName = "diagnostic_events")
data class DiagnosticEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val category: String,
    val message: String
)
