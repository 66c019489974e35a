/*
 * Carries the screen id and access code as a JSON body, and both fields are required.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayerTokenRequest(
    @Json(name = "screen_id") val screenId: Int,
    @Json(name = "access_code") val accessCode: String,
)
