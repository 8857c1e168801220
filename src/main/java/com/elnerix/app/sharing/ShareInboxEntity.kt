package com.elnerix.app.sharing

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 收件箱本地镜像。 */
@Entity(tableName = "share_inbox", indices = [Index("remoteId", unique = true), Index("expiresAt")])
data class ShareInboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val remoteId: String,
    val category: String,
    val title: String,
    val region: String?,
    val price: String?,
    val description: String,
    val contact: String?,
    val receivedAt: Long,
    val expiresAt: Long,
    val isRead: Boolean,
    val state: String,
)
