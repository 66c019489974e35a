/*
 * Request body with a required pairing code and an optional team id that defaults to null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairingClaimRequest(
  @Json(name = "pairing_code") val pairingCode: String,
  @Json(name = "team_id") val teamId: Int? = null,
)
