/*
 * Maps one schedule loop from JSON, where loop_id, version and the slots list are non-null, while
 * name and version_updated_at accept null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleLoop(
    @Json(name = "loop_id") val loopId: Int,
    @Json(name = "name") val name: String?,
    @Json(name = "version") val version: Int,
    @Json(name = "version_updated_at") val versionUpdatedAt: String?,
    @Json(name = "slots") val slots: List<ScheduleSlot>,
)
