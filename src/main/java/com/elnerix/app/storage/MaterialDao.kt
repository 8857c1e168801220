/*
 * Room queries for materials, with one row per normalized body. addSource counts repeat receipts
 * of a body, and rows with categories set feed the classified lists, pages and counts.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MaterialDao {
    @Query("SELECT * FROM materials WHERE id = :id")
    suspend fun byId(id: Long): MaterialEntity?

    @Query("SELECT * FROM materials")
    suspend fun all(): List<MaterialEntity>

    @Insert
    suspend fun insert(e: MaterialEntity): Long

    /**
     * LIMIT 1 with no ORDER BY, so if several rows share the body, which one is returned is not
     * fixed.
     */
    @Query("SELECT * FROM materials WHERE normalizedBody = :nb LIMIT 1")
    suspend fun findByNormalizedBody(nb: String): MaterialEntity?

    @Query(
        "UPDATE materials SET totalCount = totalCount + 1, lastReceivedAt = :receivedAt WHERE id = :id"
    )
    /**
     * Counts one more receipt and moves lastReceivedAt to receivedAt, in one statement.
     */
    suspend fun addSource(id: Long, receivedAt: Long)

    /**
     * Rows with equal lastReceivedAt are ordered by id descending, so the order is total; the
     * paged queries use the same order.
     */
    @Query("SELECT * FROM materials WHERE categories IS NOT NULL ORDER BY lastReceivedAt DESC, id DESC")
    suspend fun allClassified(): List<MaterialEntity>

    /**
     * Substring match on the stored categories text: cat "food" also matches a value containing
     * "seafood", and % or _ in cat act as wildcards.
     */
    @Query("SELECT * FROM materials WHERE categories LIKE '%' || :cat || '%' ORDER BY lastReceivedAt DESC, id DESC")
    suspend fun allByCategory(cat: String): List<MaterialEntity>

    @Query("UPDATE materials SET categories = :categories WHERE id = :id")
    suspend fun setCategories(id: Long, categories: String?)

    @Query(
        "SELECT id,normalizedBody,body,phone,categories," +
        "firstReceivedAt,lastReceivedAt,totalCount,retentionDays FROM materials " +
        "WHERE categories IS NOT NULL " +
        "ORDER BY lastReceivedAt DESC, id DESC LIMIT :limit OFFSET :offset"
    )
    /**
     * Pages through the classified rows in allClassified order, reading only the listed columns;
     * limit 20 with offset 40 returns rows 41 to 60.
     */
    suspend fun allSummaries(limit: Int, offset: Int): List<MaterialEntity>

    @Query(
        "SELECT id,normalizedBody,body,phone,categories," +
        "firstReceivedAt,lastReceivedAt,totalCount,retentionDays FROM materials " +
        "WHERE categories LIKE '%' || :cat || '%' " +
        "ORDER BY lastReceivedAt DESC, id DESC LIMIT :limit OFFSET :offset"
    )
    suspend fun summaries(cat: String, limit: Int, offset: Int): List<MaterialEntity>

    @Query("UPDATE materials SET retentionDays = :days WHERE id = :id")
    suspend fun setRetention(id: Long, days: Int?)

    @Query("DELETE FROM materials WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM materials")
    suspend fun count(): Int

    /**
     * Counts the same rows allClassified returns, so it gives the total for paging.
     */
    @Query("SELECT COUNT(*) FROM materials WHERE categories IS NOT NULL")
    suspend fun classifiedCount(): Int
}
