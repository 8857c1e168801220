/*
 * Room access to the share_outbox table, which serves as a persistent send queue. Rows are
 * inserted, picked up by due once their time arrives, updated after each attempt, and later
 * cancelled or pruned. Every query here treats a row as pending when its state is PENDING or
 * RETRY.
 */
package com.elnerix.app.sharing

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ShareOutboxDao {
    @Insert suspend fun insert(e: ShareOutboxEntity): Long

    @Update suspend fun update(e: ShareOutboxEntity)

    /**
     * Picks pending rows whose nextAttemptAt has arrived, oldest id first, capped at limit; with
     * now=1000, a RETRY row at 900 is returned and one at 1500 is skipped.
     */
    @Query("SELECT * FROM share_outbox WHERE state IN ('PENDING','RETRY') AND nextAttemptAt <= :now ORDER BY id ASC LIMIT :limit")
    suspend fun due(now: Long, limit: Int): List<ShareOutboxEntity>

    /**
     * Finished rows are left alone. Stamping updatedAt makes prune measure a cancelled row's age
     * from its cancellation.
     */
    @Query("UPDATE share_outbox SET state='CANCELLED', updatedAt=:now WHERE state IN ('PENDING','RETRY')")
    suspend fun cancelAllPending(now: Long)

    /** 未决（PENDING/RETRY）记录数。 */
    @Query("SELECT COUNT(*) FROM share_outbox WHERE state IN ('PENDING','RETRY')")
    suspend fun count(): Int

    /** 观察 outbox 历史（含已结束）。 */
    @Query("SELECT * FROM share_outbox ORDER BY updatedAt DESC LIMIT 500")
    fun observeHistory(): Flow<List<ShareOutboxEntity>>

    /**
     * recordId has a unique index, so at most one row can match.
     */
    @Query("SELECT * FROM share_outbox WHERE recordId = :recordId LIMIT 1")
    suspend fun byRecordId(recordId: String): ShareOutboxEntity?

    /** 清掉超期的历史行（未决态不删）。 */
    @Query("DELETE FROM share_outbox WHERE state NOT IN ('PENDING','RETRY') AND updatedAt < :before")
    suspend fun prune(before: Long): Int
}
