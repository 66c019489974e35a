/*
 * Maps a JSON object holding a request_id string and a created boolean.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProofOfPlayResponse(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "created") val created: Boolean,
)
