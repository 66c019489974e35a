/*
 * Holds heartbeat fields, with @Json mapping each property to a snake_case key. Only uptimeSeconds
 * has no default, so it is the one value every caller must pass and every parsed object must
 * contain; healthStatus falls back to "ok".
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
  @Json(name = "screen_id") val screenId: Int? = null,
  @Json(name = "uptime_seconds") val uptimeSeconds: Long,
  @Json(name = "active_seconds") val activeSeconds: Long? = null,
  @Json(name = "health_status") val healthStatus: String = "ok",
  @Json(name = "app_version") val appVersion: String? = null,
  @Json(name = "free_storage_mb") val freeStorageMb: Long? = null,
  @Json(name = "temperature_c") val temperatureCelsius: Float? = null,
  @Json(name = "session_id") val sessionId: String? = null,
  @Json(name = "device_data") val deviceData: DeviceData? = null,
  @Json(name = "app_data") val appData: AppData? = null,
)
