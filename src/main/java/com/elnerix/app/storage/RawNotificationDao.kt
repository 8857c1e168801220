/*
 * Room access to raw_notifications: duplicate-skipping insert, limited reads in id order, retry
 * scheduling and age-based deletes.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RawNotificationDao {
    /**
     * A row that clashes with the unique content index is skipped, and Room then returns -1
     * instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(e: RawNotificationEntity): Long

    @Query("DELETE FROM raw_notifications WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM raw_notifications WHERE deviceReceivedAt > :since ORDER BY id LIMIT :limit")
    suspend fun unprocessedSince(since: Long, limit: Int): List<RawNotificationEntity>

    /**
     * A retryAt of 0 counts as ready whenever now is at least 0.
     */
    @Query("SELECT * FROM raw_notifications WHERE :now >= retryAt ORDER BY id LIMIT :limit")
    suspend fun oldestReady(now: Long, limit: Int): List<RawNotificationEntity>

    @Query("SELECT * FROM raw_notifications WHERE :now >= retryAt ORDER BY id LIMIT :limit")
    suspend fun ready(now: Long, limit: Int): List<RawNotificationEntity>

    /**
     * Rows with retryAt 0 are excluded, so null means nothing is scheduled later.
     */
    @Query("SELECT MIN(retryAt) FROM raw_notifications WHERE retryAt > 0")
    suspend fun nextReadyAt(): Long?

    @Query("UPDATE raw_notifications SET attempts = attempts + 1, retryAt = :retryAt WHERE id = :id")
    suspend fun retry(id: Long, retryAt: Long)

    @Query("DELETE FROM raw_notifications WHERE deviceReceivedAt < :before")
    suspend fun deleteOlderThan(before: Long): Int
}
