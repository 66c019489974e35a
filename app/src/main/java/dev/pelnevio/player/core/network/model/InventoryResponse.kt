package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response body for the device inventory report.
 *
 * Only `status` is required; the remaining fields may be absent.
 *
 * @property status Status of the report.
 * @property screenId Screen id for the device.
 * @property deviceId Device id.
 * @property created Whether the report created a new record.
 * @property inventoryVersion Inventory payload schema version stored server-side.
 * @property updatedAt Timestamp of when the server stored this report.
 */
@JsonClass(generateAdapter = true)
data class InventoryResponse(
  @Json(name = "status") val status: String,
  @Json(name = "screen_id") val screenId: Int?,
  @Json(name = "device_id") val deviceId: String?,
  @Json(name = "created") val created: Boolean?,
  @Json(name = "inventory_version") val inventoryVersion: Int?,
  @Json(name = "updated_at") val updatedAt: String?,
)
