/*
 * Reads and writes per-rule dedup state, looked up by rule and normalized body or by id, and
 * deletes rows not received since a cutoff.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ContentDedupDao {
    @Query("SELECT * FROM content_dedup_state WHERE ruleId = :ruleId AND normalizedBody = :body LIMIT 1")
    suspend fun find(ruleId: Long, body: String): ContentDedupStateEntity?

    @Query("SELECT * FROM content_dedup_state WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): ContentDedupStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(e: ContentDedupStateEntity): Long

    @Update
    suspend fun update(e: ContentDedupStateEntity)

    @Query("DELETE FROM content_dedup_state WHERE lastReceivedAt < :before")
    suspend fun deleteStale(before: Long): Int
}
