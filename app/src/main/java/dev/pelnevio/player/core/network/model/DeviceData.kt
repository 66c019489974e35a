/*
 * Holds device readings parsed from snake_case JSON keys. Every property is nullable with a null
 * default, so an absent key yields null. temperature_celsius and temp_celsius fill two separate
 * properties, as do free_storage_mb and storage_mb, and nothing here merges or relates either
 * pair.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceData(
    @Json(name = "cpu_percent") val cpuPercent: Float? = null,
    @Json(name = "ram_mb") val ramMb: Long? = null,
    @Json(name = "free_storage_mb") val freeStorageMb: Long? = null,
    @Json(name = "storage_mb") val storageMb: Long? = null,
    @Json(name = "temperature_celsius") val temperatureCelsius: Float? = null,
    @Json(name = "temp_celsius") val tempCelsius: Float? = null,
    @Json(name = "battery_percent") val batteryPercent: Float? = null,
    @Json(name = "battery_status") val batteryStatus: String? = null,
    @Json(name = "wifi_signal_dbm") val wifiSignalDbm: Int? = null,
    @Json(name = "network_type") val networkType: String? = null,
    @Json(name = "uptime_sec") val uptimeSec: Long? = null
)
