package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request body for a pairing code refresh.
 *
 * The screen_id field is optional and defaults to null.
 */
@JsonClass(generateAdapter = true)
data class PairingRefreshRequest(
    @Json(name = "mac_address") val macAddress: String,
    @Json(name = "screen_id") val screenId: Int? = null,
)
