package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request body for the device inventory report.
 *
 * Field names map to snake_case via @Json.
 *
 * @property macAddress MAC address identifying the device.
 * @property inventoryVersion Version of the inventory payload schema.
 * @property appVersion Player app version string.
 * @property reportedAt Timestamp of when the report was produced, if set.
 * @property inventory Free-form nested map of inventory facts.
 */
@JsonClass(generateAdapter = true)
data class InventoryRequest(
    @Json(name = "mac_address") val macAddress: String,
    @Json(name = "inventory_version") val inventoryVersion: Int,
    @Json(name = "app_version") val appVersion: String,
    @Json(name = "reported_at") val reportedAt: String? = null,
    @Json(name = "inventory") val inventory: Map<String, Any?>,
)
