package dev.pelnevio.player.core.network

import dev.pelnevio.player.core.data.prefs.SecurePrefs
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Interceptor that adds JWT Bearer authentication to all requests once a token is stored.
 * Proactive token refresh is skipped for the token endpoints themselves.
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val prefs: SecurePrefs,
    private val tokenRefresher: TokenRefresher
) : Interceptor {

    // Lock to prevent concurrent refresh attempts
    private val refreshLock = ReentrantLock()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalToken = prefs.accessToken

        // No token, just proceed with original request
        if (originalToken == null) {
            return chain.proceed(originalRequest)
        }

        // Substring match, so both player/token/ and player/token/refresh/ skip the proactive
        // refresh below, and a refresh request passing through this interceptor cannot start
        // another refresh.
        val path = originalRequest.url.encodedPath

        // Don't refresh proactively when calling the token endpoints themselves
        val isTokenEndpoint = path.contains("player/token/")

        // Proactive refresh: check if token needs refresh before sending request
        if (!isTokenEndpoint && prefs.isTokenExpired()) {
            // Serializes refreshes: threads that waited here find a fresh expiry on the re-check
            // and skip their own refresh call.
            refreshLock.lock()
            try {
                // Re-check after acquiring lock (another thread may have refreshed)
                if (prefs.isTokenExpired()) {
                    Timber.i("AuthInterceptor: token expired or near-expiry, refreshing proactively")
                    // The result is ignored; if both attempts fail, the request still goes out
                    // with whatever token is stored.
                    tokenRefresher.refreshSynchronously()
                }
            } finally {
                refreshLock.unlock()
            }
        }

        // Get current token (may have been refreshed)
        val currentToken = prefs.accessToken ?: originalToken

        // If the stored token was cleared meanwhile, the token read at entry is sent instead.
        val newRequest = originalRequest.newBuilder()
            .header("Authorization", "Bearer $currentToken")
            .build()

        return chain.proceed(newRequest)
    }
}
