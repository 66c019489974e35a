package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Access token issued to the player device.
 */
@JsonClass(generateAdapter = true)
public data class PlayerTokenResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "token_type") val tokenType: String,
    @Json(name = "expires_in") val expiresIn: Long,
    @Json(name = "screen_id") val screenId: Int,
    @Json(name = "device_id") val deviceId: String,
)
