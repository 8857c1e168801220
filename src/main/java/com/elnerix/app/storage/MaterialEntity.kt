package com.elnerix.app.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 素材库：按规范化正文去重后的"一条素材"。 */
@Entity(tableName = "materials", indices = [Index("normalizedBody", unique = true), Index("categories")])
data class MaterialEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val normalizedBody: String,
    val body: String,              // 代表正文（首次出现）
    val phone: String?,            // 提取的电话/联系号
    val categories: String?,       // 逗号分隔类目标签
    val firstReceivedAt: Long,
    val lastReceivedAt: Long,
    val totalCount: Int,           // 总接收次数
    val retentionDays: Int? = null,
)
