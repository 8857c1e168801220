/*
 * Room DAO over the messages table, covering writes, pending-card listing and trimming, id-keyed
 * batch scans, material linkage, flag updates, deletes, counts and observable Flows. The
 * pending-card condition (alerted, not archived, unread, not dismissed) appears in both
 * recentUnread and trimPendingCards, so the cards shown and the set trimmed stay in agreement.
 * Batch queries page by id in fixed chunks of 50.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert suspend fun insert(e: MessageEntity): Long
    @Update suspend fun update(e: MessageEntity)
    /**
     * Pending cards: alerted, not archived, not read and not dismissed, newest first.
     */
    @Query("SELECT * FROM messages WHERE hasAlerted = 1 AND isArchived = 0 AND isRead = 0 AND isCardDismissed = 0 " +
            "ORDER BY deviceReceivedAt DESC, id DESC LIMIT :limit")
    /**
     * With limit 20 and 30 pending rows, the 20 newest by deviceReceivedAt come back, and rows
     * with equal times put the higher id first.
     */
    suspend fun recentUnread(limit: Int): List<MessageEntity>
    /**
     * Filters only on id, returning up to 50 rows above afterId in ascending id order. Callers
     * continue by passing the largest id from the previous batch until an empty list comes back.
     */
    @Query("SELECT * FROM messages WHERE id > :afterId ORDER BY id ASC LIMIT 50")
    suspend fun unreceiptedBatch(afterId: Long): List<MessageEntity>
    @Query("SELECT * FROM messages ORDER BY deviceReceivedAt DESC, id DESC")
    suspend fun all(): List<MessageEntity>
    @Query("SELECT * FROM messages WHERE isArchived = 0 ORDER BY deviceReceivedAt DESC, id DESC")
    suspend fun unarchived(): List<MessageEntity>
    /**
     * Dismisses every pending card outside the newest :keep, as MIGRATION_4_5 does. The id
     * tie-break keeps that cutoff stable when times are equal.
     */
    @Query("""
        UPDATE messages SET isCardDismissed = 1 WHERE id IN (
            SELECT id FROM messages
            WHERE hasAlerted = 1 AND isArchived = 0 AND isRead = 0 AND isCardDismissed = 0
            ORDER BY deviceReceivedAt DESC, id DESC LIMIT -1 OFFSET :keep
        )
    """)
    /**
     * In SQLite, LIMIT -1 means no limit, so OFFSET :keep skips the newest keep pending rows and
     * dismisses the rest. With keep 500 and 503 pending rows, 3 are dismissed and 3 is returned.
     */
    suspend fun trimPendingCards(keep: Int): Int
    /** 原子化：在同一事务内标记已提醒、只保留最新 500 条 pending 卡片并收起其余，失败互相回滚。 */
    @Transaction
    suspend fun markAlertedAndTrim(id: Long, at: Long) { markAlerted(id, at); trimPendingCards(PendingCardPolicy.MAX_PENDING) }
    @Query("SELECT * FROM messages WHERE id = :id") suspend fun byId(id: Long): MessageEntity?
    @Query("SELECT * FROM messages WHERE rawId = :rawId ORDER BY id ASC") suspend fun byRawId(rawId: Long): List<MessageEntity>
    @Query("SELECT * FROM messages WHERE deviceReceivedAt >= :since") suspend fun since(since: Long): List<MessageEntity>

    @Query("UPDATE messages SET categories = :categories WHERE id = :id")
    suspend fun setCategories(id: Long, categories: String?)
    @Query("UPDATE messages SET materialId = :materialId WHERE id = :id")
    suspend fun setMaterialId(id: Long, materialId: Long)
    @Query("SELECT * FROM messages WHERE materialId IS NULL ORDER BY id")
    suspend fun unlinked(): List<MessageEntity>
    /**
     * Uses the same id paging as unreceiptedBatch but only over rows without a materialId, so rows
     * linked in between drop out of later batches.
     */
    @Query("SELECT * FROM messages WHERE materialId IS NULL AND id > :afterId ORDER BY id ASC LIMIT 50")
    suspend fun unlinkedBatch(afterId: Long): List<MessageEntity>
    @Query("SELECT * FROM messages WHERE materialId = :materialId ORDER BY deviceReceivedAt DESC, id DESC")
    suspend fun byMaterial(materialId: Long): List<MessageEntity>

    /**
     * Setting hasAlerted here is what makes a row eligible for the pending-card queries.
     */
    @Query("UPDATE messages SET alertedAt = :at, hasAlerted = 1 WHERE id = :id")
    suspend fun markAlerted(id: Long, at: Long)
    @Query("UPDATE messages SET isRead = 1 WHERE id = :id")
    suspend fun markRead(id: Long)
    @Query("UPDATE messages SET isArchived = 1 WHERE id = :id")
    suspend fun archive(id: Long)
    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: Long)
    @Query("DELETE FROM messages WHERE isArchived = 1")
    suspend fun deleteArchived(): Int
    @Query("DELETE FROM messages WHERE materialId = :materialId")
    suspend fun deleteByMaterial(materialId: Long)
    /**
     * The strict comparison keeps rows received exactly at before, and the number of deleted rows
     * is returned.
     */
    @Query("DELETE FROM messages WHERE deviceReceivedAt < :before")
    suspend fun deleteOlderThan(before: Long): Int

    @Query("SELECT COUNT(*) FROM messages WHERE deviceReceivedAt >= :since")
    suspend fun countSince(since: Long): Int

    @Query("SELECT COUNT(*) FROM messages") suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM messages WHERE isArchived = 0 AND isRead = 0")
    fun observeUnreadCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM messages WHERE isArchived = 0 AND isRead = 0")
    suspend fun unreadCount(): Int
    @Query("SELECT COUNT(*) FROM messages WHERE isArchived = 1") suspend fun archivedCount(): Int

    /** 未归档、未读的线索 */
    @Query("SELECT * FROM messages WHERE isArchived = 0 AND isRead = 0 ORDER BY deviceReceivedAt DESC")
    fun observeUnread(): Flow<List<MessageEntity>>
    @Query("SELECT * FROM messages WHERE isArchived = 0 ORDER BY deviceReceivedAt DESC LIMIT :limit")
    fun observeLatest(limit: Int): Flow<List<MessageEntity>>
    /**
     * Groups by the package and app-name pair, so one package seen under two names yields two
     * entries, ordered by message count, highest first.
     */
    @Query("SELECT sourcePackage, sourceAppName FROM messages GROUP BY sourcePackage, sourceAppName ORDER BY COUNT(*) DESC")
    suspend fun distinctSources(): List<SourceInfo>
    /**
     * Uses the same newest-first order and id tie-break as all(), which keeps page boundaries
     * stable when times tie.
     */
    @Query("SELECT * FROM messages ORDER BY deviceReceivedAt DESC, id DESC LIMIT :limit OFFSET :offset")
    suspend fun pageNewest(limit: Int, offset: Int): List<MessageEntity>
}
