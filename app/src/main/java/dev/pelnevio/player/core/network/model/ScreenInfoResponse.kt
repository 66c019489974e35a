/*
 * Holds screen details decoded from a JSON response, mapping each snake_case key to a Kotlin
 * property. Only screenId is non-null, so a response without screen_id cannot be decoded, while
 * any other key may be absent or null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter makes Moshi decode this type with a dedicated adapter that follows the Json
 * names below; nullable values such as screenInches become null when their key is missing.
 */
@JsonClass(generateAdapter = true)
data class ScreenInfoResponse(
  @Json(name = "screen_id") val screenId: Int,
  @Json(name = "name") val name: String?,
  @Json(name = "location") val location: String?,
  @Json(name = "timezone") val timezone: String?,
  @Json(name = "locale") val locale: String?,
  @Json(name = "screen_type") val screenType: String?,
  @Json(name = "screen_width") val screenWidth: Int?,
  @Json(name = "screen_height") val screenHeight: Int?,
  @Json(name = "screen_inches") val screenInches: Double?,
  @Json(name = "brand") val brand: String?,
  @Json(name = "model") val model: String?,
  @Json(name = "serial_number") val serialNumber: String?,
  @Json(name = "resolution") val resolution: String?,
  @Json(name = "device_type") val deviceType: String?,
  @Json(name = "mac_address") val macAddress: String?,
  @Json(name = "gps_latitude") val gpsLatitude: Double?,
  @Json(name = "gps_longitude") val gpsLongitude: Double?,
  @Json(name = "is_paired") val isPaired: Boolean?,
  @Json(name = "status") val status: String?,
  @Json(name = "device_status") val deviceStatus: String?,
  @Json(name = "is_active") val isActive: Boolean?,
  @Json(name = "updated_at") val updatedAt: String?
)
