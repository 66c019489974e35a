/*
 * Holds one health report. reportedAt is the only required field, and screenId and createdAt fall
 * back to null when absent from the JSON.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HealthHistoryEntry(
  @Json(name = "reported_at")
  val reportedAt: String,
  @Json(name = "health_status")
  val healthStatus: String?,
  @Json(name = "device_data")
  val deviceData: DeviceData?,
  @Json(name = "app_data")
  val appData: AppData?,
  @Json(name = "screen_id")
  val screenId: Int? = null,
  @Json(name = "created_at")
  val createdAt: String? = null,
)
