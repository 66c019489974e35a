/*
 * Room queries for the downloaded-asset cache table. They cover lookup by id or url, access-time
 * tracking, reference flags and size totals. The flags fit a sweep in this order:
 * markAllUnreferenced, then markReferenced for each asset still in use, then getUnreferenced lists
 * what can go. getAllLru leaves out rows whose cacheTtlSec is 0.
 */
package dev.pelnevio.player.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import dev.pelnevio.player.core.data.db.entity.DownloadedAssetEntity

@Dao
interface DownloadedAssetDao {
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM downloaded_assets WHERE id = :id")
    suspend fun getById(id: String): DownloadedAssetEntity?

    @Query("SELECT * FROM downloaded_assets WHERE url = :url LIMIT 1")
    suspend fun getByUrl(url: String): DownloadedAssetEntity?

    @Query("SELECT localPath FROM downloaded_assets WHERE id = :id")
    suspend fun getLocalPath(id: String): String?

    @Query("SELECT localPath FROM downloaded_assets WHERE url = :url LIMIT 1")
    suspend fun getLocalPathByUrl(url: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(asset: DownloadedAssetEntity)

    /**
     * Raising lastAccessed moves the row later in getAllLru order. A missing id updates nothing.
     */
    @Query("UPDATE downloaded_assets SET lastAccessed = :ts WHERE id = :id")
    suspend fun updateLastAccessed(id: String, ts: Long)

    /**
     * Sets the flag back to 1, the entity's default, so the row is skipped by getUnreferenced.
     */
    @Query("UPDATE downloaded_assets SET referenced = 1 WHERE id = :id")
    suspend fun markReferenced(id: String)

    @Query("UPDATE downloaded_assets SET referenced = 0")
    suspend fun markAllUnreferenced()

    /** LRU-sorted, oldest first — used for eviction when cache exceeds limit. */
    @Query("SELECT * FROM downloaded_assets WHERE cacheTtlSec IS NULL OR cacheTtlSec > 0 ORDER BY lastAccessed ASC")
    suspend fun getAllLru(): List<DownloadedAssetEntity>

    /**
     * Lists rows with referenced = 0, whatever their access time or TTL.
     */
    @Query("SELECT * FROM downloaded_assets WHERE referenced = 0")
    suspend fun getUnreferenced(): List<DownloadedAssetEntity>

    @Query("DELETE FROM downloaded_assets WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * SUM over an empty table yields SQL NULL, hence the nullable Long instead of 0.
     */
    @Query("SELECT SUM(size) FROM downloaded_assets")
    suspend fun getTotalSize(): Long?

    @Query("SELECT COUNT(*) FROM downloaded_assets")
    suspend fun getCount(): Int

    @Query("DELETE FROM downloaded_assets")
    suspend fun deleteAll()

    /**
     * Newest access first and unfiltered, unlike getAllLru.
     */
    @Query("SELECT * FROM downloaded_assets ORDER BY lastAccessed DESC")
    suspend fun getAll(): List<DownloadedAssetEntity>
}
