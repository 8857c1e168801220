/*
 * Stores diagnostic events and reads the newest ones, either once or as a Flow that emits again
 * when the table changes. Old rows are pruned either by timestamp or by keeping a fixed number.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DiagnosticDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(e: DiagnosticEventEntity): Long

    @Query("SELECT * FROM diagnostic_events ORDER BY id DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<DiagnosticEventEntity>>

    @Query("SELECT * FROM diagnostic_events ORDER BY id DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<DiagnosticEventEntity>

    @Query("DELETE FROM diagnostic_events WHERE timestamp < :before")
    suspend fun deleteOlderThan(before: Long): Int

    /** Keeps only the newest diagnostic rows. */
    @Query(
        "DELETE FROM diagnostic_events WHERE id NOT IN " +
            "(SELECT id FROM diagnostic_events ORDER BY id DESC LIMIT 2000)",
    )
    /**
     * The 2000 highest ids survive whatever their timestamps; returns the number of rows removed.
     */
    suspend fun trimHistory(): Int
}
