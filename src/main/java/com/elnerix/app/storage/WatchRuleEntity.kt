/*
 * A Room row for one watch rule in watch_rules, with an index on app_package; scope and alert mode
 * are plain strings.
 */
package com.elnerix.app.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "watch_rules",
    indices = [Index("app_package")],
)
/**
 * id defaults to 0 so that Room assigns a new key on insert; group and person names may be null.
 */
data class WatchRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "app_package") val appPackage: String,
    val scope: String,
    @ColumnInfo(name = "group_name") val groupName: String?,
    @ColumnInfo(name = "person_name") val personName: String?,
    @ColumnInfo(name = "alert_mode") val alertMode: String,
    @ColumnInfo(name = "sound_enabled") val soundEnabled: Boolean,
    @ColumnInfo(name = "vibration_enabled") val vibrationEnabled: Boolean,
    val enabled: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
