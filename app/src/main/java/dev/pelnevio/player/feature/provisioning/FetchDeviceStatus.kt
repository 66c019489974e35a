/*
 * Fetches device status by MAC, turning any thrown exception into a logged warning and a null
 * result.
 */
package dev.pelnevio.player.feature.provisioning

import dev.pelnevio.player.core.network.model.DeviceStatusResponse
import retrofit2.Response
import timber.log.Timber

/** Direct device status fetch by MAC address. */
suspend fun ProvisioningRepository.fetchDeviceStatus(macAddress: String): Response<DeviceStatusResponse>? = try {
    api.getDeviceStatus(macAddress)
} catch (e: Exception) {
    Timber.w(e, "Poll error")
    null
}
