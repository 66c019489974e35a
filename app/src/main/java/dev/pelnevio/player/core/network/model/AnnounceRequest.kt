package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Device announce payload. Field names use @Json(name) for snake_case API (pairing_code,
 * device_type, app_version, etc.). Optional fields are nullable.
 */
@JsonClass(generateAdapter = true)
data class AnnounceRequest(
    @Json(name = "mac_address") val macAddress: String,
    @Json(name = "pairing_code") val pairingCode: String,
    @Json(name = "device_type") val deviceType: String = "android_tv",
    @Json(name = "app_version") val appVersion: String,
    @Json(name = "manufacturer") val manufacturer: String? = null,
    @Json(name = "model") val model: String? = null,
    @Json(name = "os_version") val osVersion: String? = null,
    @Json(name = "screen_width") val screenWidth: Int? = null,
    @Json(name = "screen_height") val screenHeight: Int? = null,
    @Json(name = "screen_inches") val screenInches: Double? = null,
    @Json(name = "timezone") val timezone: String? = null,
    @Json(name = "locale") val locale: String? = null,
    @Json(name = "total_ram_gb") val totalRamGb: Int? = null,
    @Json(name = "total_space_gb") val totalSpaceGb: Int? = null,
    @Json(name = "serial_number") val serialNumber: String? = null,
    @Json(name = "uptime") val uptime: String? = null,
    // Location (optional)
    @Json(name = "gps_latitude") val gpsLatitude: Double? = null,
    @Json(name = "gps_longitude") val gpsLongitude: Double? = null,
    @Json(name = "location") val location: String? = null
)
