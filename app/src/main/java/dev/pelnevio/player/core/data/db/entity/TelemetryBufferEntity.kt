/*
 * Room row for telemetry_buffer: a payload string, its creation time and an integer sent marker,
 * auto-numbered.
 */
package dev.pelnevio.player.core.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "telemetry_buffer")
data class TelemetryBufferEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val payload: String,
    val createdAt: Long,
    val sent: Int = 0,
)
