/*
 * One row per played loop slot. The unique requestId plus loopSlotIndex index blocks duplicate
 * records. synced and batchId are set together on upload.
 */
package dev.pelnevio.player.core.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "proof_of_play",
    indices = [Index(value = ["requestId", "loopSlotIndex"], unique = true)],
)
data class ProofOfPlayEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val requestId: String,
    val creativeId: Int,
    val loopSlotIndex: Int,
    val playedAt: Long,
    val durationExpectedS: Int,
    val synced: Int = 0,
    val batchId: String? = null,
    val sourceType: String = "DIRECT",
)
