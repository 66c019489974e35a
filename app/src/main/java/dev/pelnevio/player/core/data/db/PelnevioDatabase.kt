/*
 * Room database holding the telemetry, proof-of-play and downloaded-asset tables, each reached
 * through its DAO. Room generates the implementation.
 */
package dev.pelnevio.player.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

import dev.pelnevio.player.core.data.db.entity.DownloadedAssetEntity
import dev.pelnevio.player.core.data.db.entity.ProofOfPlayEntity
import dev.pelnevio.player.core.data.db.entity.TelemetryBufferEntity

/**
 * Version 1 without schema export, so any table change needs a version bump and migration.
 */
@Database(
    entities = [TelemetryBufferEntity::class,
                ProofOfPlayEntity::class,
                DownloadedAssetEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class PelnevioDatabase : RoomDatabase() {
    abstract fun telemetryBufferDao(): TelemetryBufferDao
    abstract fun proofOfPlayDao(): ProofOfPlayDao
    abstract fun downloadedAssetDao(): DownloadedAssetDao
}
