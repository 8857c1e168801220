/*
 * Room access to watch_rules: rules are inserted, edited, toggled or deleted by id, and read
 * either once as the enabled set or as a live list.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao interface WatchRuleDao {
    /**
     * IGNORE turns a conflicting insert into a no-op, and Room then returns -1 instead of a row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(e: WatchRuleEntity): Long

    @Query("SELECT * FROM watch_rules WHERE enabled = 1") suspend fun active(): List<WatchRuleEntity>

    /**
     * The Flow emits again after watch_rules changes, newest created_at first.
     */
    @Query("SELECT * FROM watch_rules ORDER BY created_at DESC") fun observeAll(): Flow<List<WatchRuleEntity>>

    @Query("UPDATE watch_rules SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)

    @Update suspend fun update(e: WatchRuleEntity)

    @Query("SELECT * FROM watch_rules WHERE id = :id")
    suspend fun byId(id: Long): WatchRuleEntity?

    @Query("DELETE FROM watch_rules WHERE id = :id") suspend fun delete(id: Long)
}
