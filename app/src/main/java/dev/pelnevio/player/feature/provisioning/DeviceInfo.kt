/*
 * Groups device, screen, locale and storage details as read-only values; ProvisioningUiState holds
 * one in deviceInfo, which is null by default.
 */
package dev.pelnevio.player.feature.provisioning

/**
 * All sizes are whole Ints except screenInches, a Double, and uptime is kept as text.
 */
data class DeviceInfo(
    val deviceType: String,
    val appVersion: String,
    val model: String,
    val manufacturer: String,
    val osVersion: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenInches: Double,
    val timezone: String,
    val locale: String,
    val totalRamGb: Int,
    val totalSpaceGb: Int,
    val macAddress: String,
    val serialNumber: String,
    val uptime: String,
)
