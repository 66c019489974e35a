/*
 * Returns the refresh Response as is, so callers must check the HTTP status themselves; only a
 * thrown exception is logged and turned into null.
 */
package dev.pelnevio.player.feature.provisioning

import dev.pelnevio.player.core.network.model.PairingRefreshRequest
import dev.pelnevio.player.core.network.model.PairingRefreshResponse
import retrofit2.Response
import timber.log.Timber

/** Raw pairing refresh response; null on network error. */
suspend fun ProvisioningRepository.refreshPairingResponse(
    refreshReq: PairingRefreshRequest,
): Response<PairingRefreshResponse>? = try {
    api.refreshPairing(refreshReq)
} catch (e: Exception) {
    Timber.e(e, "Pairing refresh network error")
    null
}
