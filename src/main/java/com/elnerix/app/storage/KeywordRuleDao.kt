/*
 * Room queries for keyword rules. Lookups return only enabled rows or a single row by id, while
 * observeAll streams every rule, highest id first, and emits again when the table changes.
 */
package com.elnerix.app.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface KeywordRuleDao {
    @Query("SELECT * FROM keyword_rules WHERE enabled = 1")
    suspend fun active(): List<KeywordRuleEntity>

    @Query("SELECT * FROM keyword_rules WHERE id = :id")
    suspend fun byId(id: Long): KeywordRuleEntity?

    @Query("SELECT * FROM keyword_rules ORDER BY id DESC")
    fun observeAll(): Flow<List<KeywordRuleEntity>>

    /**
     * Returns the generated row id; an entity with id 0 gets a new one from autoGenerate.
     */
    @Insert
    suspend fun insert(e: KeywordRuleEntity): Long

    @Update
    suspend fun update(e: KeywordRuleEntity)

    /**
     * Changes only the enabled column, whereas update rewrites every field of the row.
     */
    @Query("UPDATE keyword_rules SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)

    @Query("DELETE FROM keyword_rules WHERE id = :id")
    suspend fun delete(id: Long)
}
