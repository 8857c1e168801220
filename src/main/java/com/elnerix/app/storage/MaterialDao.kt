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
     * If several rows share the body, LIMIT 1 returns any one of them.
     */
    @Query("SELECT * FROM materials WHERE normalizedBody = :nb LIMIT 1")
    suspend fun findByNormalizedBody(nb: String): MaterialEntity?

    @Query(
        "UPDATE materials SET occurrenceCount = occurrenceCount + 1, lastSeenAt = :receivedAt, " +
        "sourcesJson = json_insert(sourcesJson, '\$[#]', :receivedAt) WHERE id = :id"
    )
    /**
     * '$[#]' makes json_insert append receivedAt to the end of the sourcesJson array, in the same
     * statement as the count bump. A NULL sourcesJson stays NULL.
     */
    suspend fun addSource(id: Long, receivedAt: Long)

    @Query("SELECT * FROM materials WHERE categoriesJson IS NOT NULL ORDER BY qualityScore DESC")
    suspend fun allClassified(): List<MaterialEntity>

    /**
     * LIKE matches cat anywhere in the JSON text, so a category contained in another name also
     * matches, and % or _ in cat act as wildcards.
     */
    @Query("SELECT * FROM materials WHERE categoriesJson LIKE '%' || :cat || '%' ORDER BY qualityScore DESC")
    suspend fun allByCategory(cat: String): List<MaterialEntity>

    @Query("UPDATE materials SET categoriesJson = :categories WHERE id = :id")
    suspend fun setCategories(id: Long, categories: String)

    /**
     * Reads only the listed columns, not the full row.
     */
    @Query(
        "SELECT id,normalizedBody,bodyPreview,categoriesJson,differentiation," +
        "sourceCount," + "qualityScore,firstSeenAt,lastSeenAt,status," +
        "retentionDays,userTags,openCount,briefingEligible FROM materials " +
        "WHERE categoriesJson IS NOT NULL " +
        "ORDER BY qualityScore DESC LIMIT :limit OFFSET :offset"
    )
    suspend fun allSummaries(limit: Int, offset: Int): List<MaterialEntity>

    @Query(
        "SELECT id,normalizedBody,bodyPreview,categoriesJson,differentiation," +
        "sourceCount," + "qualityScore,firstSeenAt,lastSeenAt,status," +
        "retentionDays,userTags,openCount,briefingEligible FROM materials " +
        "WHERE categoriesJson LIKE '%' || :cat || '%' " +
        "ORDER BY qualityScore DESC LIMIT :limit OFFSET :offset"
    )
    suspend fun summaries(cat: String, limit: Int, offset: Int): List<MaterialEntity>

    @Query("UPDATE materials SET retentionDays = :days WHERE id = :id")
    suspend fun setRetention(id: Long, days: Int?)

    @Query("DELETE FROM materials WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM materials")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM materials WHERE categoriesJson IS NOT NULL")
    suspend fun classifiedCount(): Int
}
