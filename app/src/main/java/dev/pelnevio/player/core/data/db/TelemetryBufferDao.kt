/*
 * Store-and-forward buffer for telemetry events. Rows are read unsent, oldest first, 100 at a
 * time, then flagged sent and later deleted by purgeSent. trimUnsent caps the backlog: with 520
 * unsent rows and the default 500, the 20 oldest by createdAt are removed.
 */
package dev.pelnevio.player.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import dev.pelnevio.player.core.data.db.entity.TelemetryBufferEntity

@Dao
interface TelemetryBufferDao {
    @Insert
    suspend fun insert(event: TelemetryBufferEntity)

    @Query("SELECT * FROM telemetry_buffer WHERE sent = 0 ORDER BY createdAt ASC LIMIT 100")
    suspend fun getUnsent(): List<TelemetryBufferEntity>

    @Query("UPDATE telemetry_buffer SET sent = 1 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<Long>)

    /**
     * Only rows already passed to markSent are removed; unsent events stay.
     */
    @Query("DELETE FROM telemetry_buffer WHERE sent = 1")
    suspend fun purgeSent()

    @Query("SELECT COUNT(*) FROM telemetry_buffer WHERE sent = 0")
    suspend fun getUnsentCount(): Int

    /** Keeps only the newest [maxEvents] unsent rows — drops oldest first when the buffer is full. */
    @Query("DELETE FROM telemetry_buffer WHERE sent = 0 AND id NOT IN (SELECT id FROM telemetry_buffer WHERE sent = 0 ORDER BY createdAt DESC LIMIT :maxEvents)")
    suspend fun trimUnsent(maxEvents: Int = 500)

    @Query("DELETE FROM telemetry_buffer")
    suspend fun deleteAll()
}
