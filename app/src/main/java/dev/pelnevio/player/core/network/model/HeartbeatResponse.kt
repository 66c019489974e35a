/*
 * Holds a heartbeat reply with four JSON keys mapped to Kotlin names; every field is nullable, so
 * any absent key becomes null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    @Json(name = "screen_id")     val screenId: Int?,
    @Json(name = "status")        val status: String?,
    @Json(name = "health_status") val healthStatus: String?,
    @Json(name = "server_time")   val serverTime: String?,
)
