package com.elnerix.app.sharing

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface ShareInboxDao {
    /**
     * The unique remoteId index with IGNORE keeps the row already stored for that remoteId.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(e: ShareInboxEntity): Long
}
