/*
 * Parsed reply to a pairing claim: status, screen id and device id are required, screen status,
 * team id and team name default to null, and message has no default but may be null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairingClaimResponse(
  @Json(name = "status") val status: String,
  @Json(name = "screen_id") val screenId: Int,
  @Json(name = "device_id") val deviceId: String,
  @Json(name = "screen_status") val screenStatus: String? = null,
  @Json(name = "message") val message: String?,
  @Json(name = "team_id") val teamId: Int? = null,
  @Json(name = "team_name") val teamName: String? = null,
)
