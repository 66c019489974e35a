package dev.pelnevio.player.core.network

import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.network.model.PlayerTokenRequest
import dev.pelnevio.player.core.network.model.PlayerTokenResponse
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Handles silent JWT token refresh with fallback to reacquisition.
 *
 * Strategy:
 * 1. Try silent refresh via POST /player/token/refresh/ (no body needed)
 * 2. If that fails, try full reacquisition via POST /player/token/ (fallback)
 * 3. If both fail, return false
 */
@Singleton
class TokenRefresher @Inject constructor(
    private val prefs: SecurePrefs,
    private val apiProvider: Provider<PelnevioApi>
) {

    /**
     * Attempt to refresh the JWT token synchronously (blocking).
     * Must be called from a background thread (e.g., OkHttp interceptor thread).
     *
     * @return true if token was refreshed successfully, false otherwise
     */
    fun refreshSynchronously(): Boolean {
        // The API is fetched when the refresh runs, not at construction.
        val api = apiProvider.get()

        // Try silent refresh first
        try {
            // runBlocking holds the calling thread until the call completes. Calling this from
            // inside a coroutine blocks that coroutine's thread.
            val response = runBlocking { api.refreshPlayerToken() }
            if (response.isSuccessful) {
                // A 2xx with an empty body throws here. The catch below swallows it and the
                // fallback runs.
                val tokenResponse: PlayerTokenResponse = response.body()!!
                prefs.accessToken = tokenResponse.accessToken
                prefs.deviceId = tokenResponse.deviceId
                // expiresIn is in seconds, e.g. 3600 gives an expiry 3,600,000 ms after now.
                prefs.tokenExpiresAt = System.currentTimeMillis() + (tokenResponse.expiresIn * 1000)
                Timber.i("TokenRefresher: silent refresh successful")
                return true
            }
            // The error body can only be read once
            val errorBody = response.errorBody()?.string() ?: ""
            Timber.w("TokenRefresher: silent refresh failed ${response.code()} - $errorBody")

            // Server asks for re-pairing: skip the fallback
            if (errorBody.contains("Re-pair required", ignoreCase = true)) {
                // Returns without trying stored credentials and leaves the stored token untouched.
                return false
            }
        } catch (e: Exception) {
            Timber.w(e, "TokenRefresher: silent refresh error, trying fallback")
        }

        // Fallback: full token reacquisition using stored credentials
        val screenId = prefs.screenId ?: return false
        // Both values are needed. If either is missing, this returns false with no network call.
        val accessCode = prefs.accessCode ?: return false

        try {
            val response = runBlocking {
                api.getPlayerToken(PlayerTokenRequest(screenId, accessCode))
            }
            if (response.isSuccessful) {
                val tokenResponse: PlayerTokenResponse = response.body()!!
                prefs.accessToken = tokenResponse.accessToken
                prefs.deviceId = tokenResponse.deviceId
                prefs.tokenExpiresAt = System.currentTimeMillis() + (tokenResponse.expiresIn * 1000)
                Timber.i("TokenRefresher: fallback refresh successful")
                return true
            }
            Timber.e("TokenRefresher: fallback failed ${response.code()}")
        } catch (e: Exception) {
            Timber.e(e, "TokenRefresher: fallback error")
        }

        // Every path that stores no token ends with false and leaves prefs unchanged.
        return false
    }
}
