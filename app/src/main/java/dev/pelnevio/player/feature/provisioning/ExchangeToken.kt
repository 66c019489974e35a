package dev.pelnevio.player.feature.provisioning

import dev.pelnevio.player.core.network.model.PlayerTokenRequest
import dev.pelnevio.player.core.network.model.PlayerTokenResponse
import retrofit2.Response
import timber.log.Timber

/** Exchange paired screen id + access code for the player tokens. */
suspend fun ProvisioningRepository.exchangeToken(
    pairedScreenId: Int,
    accessCode: String,
): Response<PlayerTokenResponse>? = try {
    // Null returns only when the request throws; an HTTP error still returns a Response.
    api.getPlayerToken(PlayerTokenRequest(pairedScreenId, accessCode))
} catch (e: Exception) {
    Timber.e(e, "Token exchange network error after pairing")
    null
}
