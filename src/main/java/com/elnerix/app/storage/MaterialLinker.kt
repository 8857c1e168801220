/*
 * Links a stored message to one deduplicated material row inside a single Room transaction, so the
 * lookup, the merge or insert, and the write-back of materialId to the message commit or roll back
 * together. An unknown messageId yields null. A message already holding a materialId returns that
 * id untouched.
 */
package com.elnerix.app.storage

import androidx.room.withTransaction
import com.elnerix.core.parse.PhoneExtractor
import com.elnerix.core.parse.TextNormalizer

/**
 * 把一条消息关联到素材库：按规范化正文去重，返回 materialId。
 * 重复的合并到同一素材、统计次数与来源。
 */
suspend fun AppDatabase.linkMaterial(messageId: Long): Long? =
    withTransaction {
        val msg = messageDao().byId(messageId) ?: return@withTransaction null
        // 已入素材库的消息不重复入库，也不对素材 totalCount 自增
        msg.materialId?.let { return@withTransaction it }
        val n = TextNormalizer.forDedup(msg.body)
        val existing = materialDao().findByNormalizedBody(n)
        // Categories merge as a set union: "a,b" plus "b,c" gives "a,b,c", and an empty union
        // becomes null. The row is rewritten only when the union differs from the stored value.
        val id = if (existing != null) {
            // 合并后类目取并集
            val merged = (listOfNotNull(existing.categories, msg.categories)
                .flatMap { it.split(',') }.filter { it.isNotBlank() }.distinct())
                .joinToString(",").ifBlank { null }
            if (merged != existing.categories) materialDao().setCategories(existing.id, merged)
            materialDao().addSource(existing.id, msg.deviceReceivedAt)
            existing.id
        } else materialDao().insert(
            MaterialEntity(
                normalizedBody = n, body = msg.body,
                phone = PhoneExtractor.extract(msg.body),
                categories = msg.categories,
                firstReceivedAt = msg.deviceReceivedAt, lastReceivedAt = msg.deviceReceivedAt,
                totalCount = 1,
            ),
        )
        messageDao().setMaterialId(msg.id, id)
        id
    }
