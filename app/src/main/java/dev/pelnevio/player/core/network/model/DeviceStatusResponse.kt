/*
 * Holds the device status reply, with snake_case JSON keys mapped by Moshi's generated adapter.
 * Only status is required and non-null; screenId and screenStatus default to null, while the other
 * nullable properties have no default.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceStatusResponse(
    @Json(name = "status") val status: String,
    @Json(name = "screen_id") val screenId: Int? = null,
    @Json(name = "device_id") val deviceId: String?,
    @Json(name = "access_token") val accessToken: String?,
    @Json(name = "access_code") val accessCode: String?,
    @Json(name = "operating_hours") val operatingHours: OperatingHours?,
    @Json(name = "screen_status") val screenStatus: String? = null
)
