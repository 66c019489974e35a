/*
 * Holds immutable provisioning state; by default the device is unprovisioned and not polling, with
 * an empty MAC address and pairing code and no QR data, error or device info.
 */
package dev.pelnevio.player.feature.provisioning

data class ProvisioningUiState(
    val macAddress: String = "",
    val pairingCode: String = "",
    val qrCodeDataUri: String? = null,
    val status: String = "Not provisioned",
    val isPolling: Boolean = false,
    val isProvisioned: Boolean = false,
    val error: String? = null,
    val deviceInfo: DeviceInfo? = null,
    val isCheckingStatus: Boolean = false,
)
