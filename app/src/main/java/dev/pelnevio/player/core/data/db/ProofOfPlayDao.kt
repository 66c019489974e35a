/*
 * Queue of play records waiting for upload. Unsynced rows are read oldest first in batches of at
 * most 200, marked synced with a shared batchId, and later purged once older than a cutoff.
 */
package dev.pelnevio.player.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import dev.pelnevio.player.core.data.db.entity.ProofOfPlayEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProofOfPlayDao {
    /**
     * With the unique requestId/loopSlotIndex index, a repeated play is ignored and the returned
     * row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(pop: ProofOfPlayEntity): Long

    @Query("SELECT * FROM proof_of_play WHERE synced = 0 ORDER BY playedAt ASC LIMIT 200")
    suspend fun getUnsynced(): List<ProofOfPlayEntity>

    @Query("SELECT * FROM proof_of_play ORDER BY playedAt DESC LIMIT 20")
    suspend fun getRecent(): List<ProofOfPlayEntity>

    @Query("UPDATE proof_of_play SET synced = 1, batchId = :batchId WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>, batchId: String)

    @Query("DELETE FROM proof_of_play WHERE synced = 1 AND playedAt < :beforeMs")
    suspend fun purgeSyncedBefore(beforeMs: Long)

    /**
     * The Flow emits again whenever the table changes, so observers see the backlog shrink after
     * markSynced.
     */
    @Query("SELECT COUNT(*) FROM proof_of_play WHERE synced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    @Query("DELETE FROM proof_of_play")
    suspend fun deleteAll()
}
