/*
 * Collects device details and the current location, logs them, and sends them with the MAC and
 * pairing code in one announce request, then logs the returned status and screen id. Any exception
 * from these steps is caught and logged as a warning, so callers get neither a result nor an
 * error.
 */
package dev.pelnevio.player.feature.provisioning

import dev.pelnevio.player.core.network.model.AnnounceRequest
import timber.log.Timber

/**
 * Best-effort device announcement to backend.
 *
 * Called before pairing to update device capabilities and GPS coordinates.
 * If this fails, pairing still proceeds (this is an optional optimization).
 */
suspend fun ProvisioningRepository.announceDevice(macAddress: String, pairingCode: String) {
    // Device info and location are read inside the try, so a failure there also skips the request
    // instead of reaching the caller.
    try {
        val deviceInfo = getDeviceInfo()
        // May be null, in which case both GPS fields are sent as null and logged as null/null.
        val location = locationRepo.getCurrentLocation()

        Timber.i(
            "Announcing device: mac=$macAddress, code=$pairingCode, " +
                "type=${deviceInfo.deviceType}, version=${deviceInfo.appVersion}, " +
                "os=${deviceInfo.osVersion}, screen=${deviceInfo.screenWidth}x${deviceInfo.screenHeight}, " +
                "inches=${deviceInfo.screenInches}, ram=${deviceInfo.totalRamGb}GB, " +
                "space=${deviceInfo.totalSpaceGb}GB, gps=${location?.latitude}/${location?.longitude}"
        )

        val response = api.announceDevice(
            AnnounceRequest(
                macAddress = macAddress,
                pairingCode = pairingCode,
                deviceType = deviceInfo.deviceType,
                appVersion = deviceInfo.appVersion,
                manufacturer = deviceInfo.manufacturer,
                model = deviceInfo.model,
                osVersion = deviceInfo.osVersion,
                screenWidth = deviceInfo.screenWidth,
                screenHeight = deviceInfo.screenHeight,
                screenInches = deviceInfo.screenInches,
                timezone = deviceInfo.timezone,
                locale = deviceInfo.locale,
                totalRamGb = deviceInfo.totalRamGb,
                totalSpaceGb = deviceInfo.totalSpaceGb,
                serialNumber = deviceInfo.serialNumber,
                uptime = deviceInfo.uptime,
                gpsLatitude = location?.latitude,
                gpsLongitude = location?.longitude
            )
        )
        // An HTTP error status does not throw here; body() is then null, so status and screenId
        // log as null.
        Timber.i("Device announce successful: status=${response.body()?.status}, screenId=${response.body()?.screenId}")
    } catch (e: Exception) {
        // Best-effort: don't fail pairing if announce fails
        Timber.w(e, "Device announce failed (optional optimization)")
    }
}
