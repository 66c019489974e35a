/*
 * One row per cached download, keyed by id. referenced is an integer flag, 1 in use and 0
 * removable. A cacheTtlSec of 0 keeps the row out of the LRU list.
 */
package dev.pelnevio.player.core.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloaded_assets")
data class DownloadedAssetEntity(
    @PrimaryKey val id: String,
    val url: String,
    val localPath: String,
    val size: Long,
    val hash: String,
    val lastAccessed: Long,
    val referenced: Int = 1,
    val cacheTtlSec: Int? = null,
    /** When this asset was fetched fresh (for cacheTtlSec eviction). */
    val downloadedAtMs: Long = System.currentTimeMillis(),
)
