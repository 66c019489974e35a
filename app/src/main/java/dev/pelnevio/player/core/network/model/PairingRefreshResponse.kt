package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response body of a pairing code refresh.
 *
 * `pairing_code` and `expires_in_seconds` are required; `message` has no
 * default and the remaining fields default to null.
 */
@JsonClass(generateAdapter = true)
data class PairingRefreshResponse(
    @Json(name = "pairing_code") val pairingCode: String,
    @Json(name = "expires_in_seconds") val expiresInSeconds: Int,
    @Json(name = "qr_redirect_url") val qrRedirectUrl: String? = null,
    @Json(name = "qr_code_data_uri") val qrCodeDataUri: String? = null,
    @Json(name = "qr_payload") val qrPayload: String? = null,
    @Json(name = "message") val message: String?,
    @Json(name = "team_id") val teamId: Int? = null,
    @Json(name = "team_name") val teamName: String? = null,
)
