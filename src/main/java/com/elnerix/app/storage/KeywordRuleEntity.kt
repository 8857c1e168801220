package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 关键词规则表。多值字段存 JSON 字符串。 */
@Entity(tableName = "keyword_rules")
data class KeywordRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val appPackage: String,
    val keywordsJson: String,
    val matchMode: String,
    val scopeIncludeJson: String?,
    val scopeExcludeJson: String?,
    val alertMode: String,
    val soundEnabled: Boolean,
    val vibrationEnabled: Boolean,
    val repeatIntervalMinutes: Int,
    val enabled: Boolean,
    val createdAt: Long
)
