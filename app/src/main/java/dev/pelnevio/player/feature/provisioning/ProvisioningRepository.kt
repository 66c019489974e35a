/*
 * Collects a snapshot of the device's hardware, locale and identity, and runs device provisioning
 * against the backend API, storing the outcome in secure preferences. The identifier from
 * getOrCreateDeviceIdentifier goes into the device info, and startPairingFlow writes its own
 * macAddress argument to the same preference. startPairingFlow loops: it gets a pairing code,
 * hands it to the caller's callbacks, polls the status every five seconds for a 120-second
 * session, then either saves the credentials or requests a new code. refreshToken and
 * isDeviceStillPaired later reuse the stored screen id and access code to get a new token.
 */
package dev.pelnevio.player.feature.provisioning

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.location.LocationRepository
import dev.pelnevio.player.core.network.PelnevioApi
import dev.pelnevio.player.core.network.model.DeviceStatusResponse
import dev.pelnevio.player.core.network.model.OperatingHours
import dev.pelnevio.player.core.network.model.PairingRefreshRequest
import dev.pelnevio.player.core.network.model.PairingRefreshResponse
import dev.pelnevio.player.feature.telemetry.TelemetryWorker
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Poll delay while waiting for the device to be paired. */
private const val PAIRING_POLL_MS = 5_000L

/** Duration of a pairing session before the pairing code is refreshed. */
private const val PAIRING_SESSION_SECONDS = 120L

@Singleton
class ProvisioningRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val api: PelnevioApi,
    private val prefs: SecurePrefs,
    internal val locationRepo: LocationRepository,
) {
    /**
     * Returns the stored identifier when one exists. Otherwise it uses ANDROID_ID, or, if that is
     * null, the first 16 hex characters of a random UUID with hyphens removed, and saves the
     * result so later calls return the same value.
     */
    fun getOrCreateDeviceIdentifier(): String {
        prefs.macAddress?.let { return it }
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.macAddress = deviceId
        return deviceId
    }

    /**
     * The response body is discarded. Only refreshToken calls this, after a token has already been
     * stored.
     */
    private suspend fun fetchPlayerConfig(): Unit = withContext(Dispatchers.IO) {
        val response = api.getPlayerConfig()
        // An unsuccessful response is only logged and does not change the caller's result.
        if (!response.isSuccessful) {
            Timber.w("Failed to fetch player config: ${response.code()}")
        }
    }

    fun getDeviceInfo(): DeviceInfo {
        val metrics = context.resources.displayMetrics
        val widthPx = metrics.widthPixels
        val heightPx = metrics.heightPixels
        // The diagonal is worked out in physical inches, rounded to two decimals. For example,
        // 1920x1080 at 40 dpi on both axes gives 48 by 27 inches, sqrt(3033) = 55.0727, reported
        // as 55.07. A non-positive dpi on either axis yields 0.0 instead of dividing by it.
        val screenDiagonalInches = if (metrics.xdpi > 0 && metrics.ydpi > 0) {
            val widthInches = widthPx.toDouble() / metrics.xdpi
            val heightInches = heightPx.toDouble() / metrics.ydpi
            Math.round(sqrt(widthInches.pow(2) + heightInches.pow(2)) * 100) / 100.0
        } else 0.0

        // Hardware RAM & Storage
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // Integer division truncates, so 3.8 GiB of RAM is reported as 3.
        val totalRamGb = (memInfo.totalMem / (1024L * 1024L * 1024L)).toInt()

        // totalBytes is the capacity of the data partition, not its free space, and it is
        // truncated to whole GiB like the RAM figure.
        val stat = StatFs(Environment.getDataDirectory().path)
        val totalSpaceGb = (stat.totalBytes / (1024L * 1024L * 1024L)).toInt()

        // Device Owner & Uptime
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isDeviceOwner = dpm.isDeviceOwnerApp(context.packageName)
        
        val uptimeMillis = SystemClock.elapsedRealtime()
        // elapsedRealtime counts from boot, including deep sleep. For example, 90,061,000 ms gives
        // 1 day, 1 hour and 1 minute, shown as "1j 1h" because minutes are dropped once days is
        // above zero.
        val days = uptimeMillis / (1000 * 60 * 60 * 24)
        val hours = (uptimeMillis % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
        val minutes = (uptimeMillis % (1000 * 60 * 60)) / (1000 * 60)
        val uptimeStr = if (days > 0) "${days}j ${hours}h" else "${hours}h ${minutes}m"

        // Locale & Timezone
        val timezone = TimeZone.getDefault().id
        val locale = Locale.getDefault().toLanguageTag()

        // Unique Device Identifier
        val deviceIdentifier = getOrCreateDeviceIdentifier()

        // Serial Number
        val serialNumber = when {
            // Only a device owner attempts Build.getSerial. A SecurityException becomes a fixed
            // label instead of propagating.
            isDeviceOwner -> {
                try {
                    Build.getSerial()
                } catch (e: SecurityException) {
                    "Accès refusé"
                }
            }
            // Non-owners on Android Q and later get a fixed label. Build.SERIAL is read only on
            // older releases, and an "unknown" value falls through to the last label.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "Restreint (Non-Owner)"
            Build.SERIAL != "unknown" -> Build.SERIAL
            else -> "Inconnu"
        }

        return DeviceInfo(
            deviceType = "android_tv",
            appVersion = BuildConfig.VERSION_NAME,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            osVersion = Build.VERSION.RELEASE,
            screenWidth = widthPx,
            screenHeight = heightPx,
            screenInches = screenDiagonalInches,
            timezone = timezone,
            locale = locale,
            totalRamGb = totalRamGb,
            totalSpaceGb = totalSpaceGb,
            macAddress = deviceIdentifier,
            serialNumber = serialNumber,
            uptime = uptimeStr,
        )
    }

    /**
     * Full pairing lifecycle: request QR/code → poll until PAIRED → persist credentials.
     */
    suspend fun startPairingFlow(
        macAddress: String,
        onCodeGenerated: (String) -> Unit,
        onQrReady: (PairingRefreshResponse) -> Unit,
        onStatusUpdate: (String) -> Unit,
    ): Result<Unit> {
        // The outer loop ends only through a return: success, a failed or empty refresh, or
        // missing credentials. A session that times out goes round again with a new code, so the
        // flow continues until it succeeds, fails or its coroutine is cancelled.
        while (true) {
            onStatusUpdate("Requesting pairing code...")
            val screenId =
                prefs.screenId?.takeIf { it != 0 }
            val body =
                PairingRefreshRequest(macAddress = macAddress, screenId = screenId)
            val refreshResponse =
                withContext(Dispatchers.IO) {
                    refreshPairingResponse(body)
                }

            // A null or unsuccessful refresh ends the whole flow with a failure rather than
            // retrying.
            if (refreshResponse != null && refreshResponse.isSuccessful) {
                val refreshData =
                    refreshResponse.body() ?: return Result.failure(Exception("Empty refresh response"))
                val pairingCode = refreshData.pairingCode
                onCodeGenerated(pairingCode)
                onQrReady(refreshData)
                Timber.i("Pairing session active: code=$pairingCode")
                withContext(Dispatchers.IO) { announceDevice(macAddress, pairingCode) }
                onStatusUpdate("QR code ready. Please scan with mobile app...")
            } else {
                val errorBody = refreshResponse?.errorBody()?.string()
                Timber.e("Failed to refresh pairing: ${refreshResponse?.code()} - $errorBody")
                return Result.failure(Exception("Failed to get pairing code"))
            }

            var secondsWaited = 0L
            var paired: DeviceStatusResponse? = null

            // Each pass adds 5 seconds, giving 24 polls per session. Time spent inside the
            // requests is not counted, so a real session runs longer than 120 s. Countdown
            // example: 55 s waited leaves 65, shown as "1:05".
            while (secondsWaited < PAIRING_SESSION_SECONDS) {
                val remaining = PAIRING_SESSION_SECONDS - secondsWaited
                val minutes = remaining / 60
                val seconds = remaining % 60
                onStatusUpdate("Waiting for pairing... $minutes:${seconds.toString().padStart(2, '0')} remaining")

                val statusResponse =
                    withContext(Dispatchers.IO) { fetchDeviceStatus(macAddress) }
                // Null or unsuccessful status responses are ignored, and the next poll simply
                // tries again.
                if (statusResponse != null && statusResponse.isSuccessful) {
                    val data = statusResponse.body()
                    if (data?.status == "PAIRED") {
                        val screenStatus = data.screenStatus
                        when {
                            // A PAIRED status is accepted only when screenStatus is absent or
                            // "paired". Any other value keeps polling within the same session and
                            // shows that value to the user.
                            screenStatus == null || screenStatus == "paired" -> {
                                paired = data
                                onStatusUpdate("Device paired!")
                                break
                            }
                            screenStatus == "pending" ->
                                onStatusUpdate("Waiting for admin approval...")
                            else -> onStatusUpdate("Screen not ready ($screenStatus)")
                        }
                    } else if (data?.status == "PENDING_PAIRING") {
                        Timber.d("Still pending...")
                    } else {
                        Timber.w("Unknown status: ${data?.status}")
                    }
                }
                delay(PAIRING_POLL_MS)
                secondsWaited += PAIRING_POLL_MS / 1000
            }

            if (paired != null) {
                // Screen id precedence is: the response's screenId, then deviceId parsed as an
                // Int, then the stored preference. It may remain null.
                val pairedScreenId = paired.screenId ?: paired.deviceId?.toIntOrNull() ?: prefs.screenId
                var accessToken = paired.accessToken
                var tokenExpiryMs: Long? = null
                val accessCode = paired.accessCode

                // Without a token in the pairing response, exchange the access code for one.
                if (accessToken.isNullOrBlank() && !accessCode.isNullOrBlank() && pairedScreenId != null) {
                    onStatusUpdate("Pairing done. Requesting player token...")
                    val tokenResponse =
                        withContext(Dispatchers.IO) { exchangeToken(pairedScreenId, accessCode) }
                    // expiresIn is in seconds, so 3600 sets the expiry 3,600,000 ms from now. A
                    // successful response with a null body leaves accessToken null, which the
                    // check below turns into a failure.
                    if (tokenResponse != null && tokenResponse.isSuccessful) {
                        val tokenBody = tokenResponse.body()
                        accessToken = tokenBody?.accessToken
                        if (tokenBody != null) {
                            tokenExpiryMs = System.currentTimeMillis() + tokenBody.expiresIn * 1000
                        }
                    } else {
                        val errorBody = tokenResponse?.errorBody()?.string()
                        Timber.e("Token exchange failed after pairing: ${tokenResponse?.code()} - $errorBody")
                    }
                }

                // This fails only when neither the pairing response nor the exchange produced a
                // non-blank token.
                if (accessToken.isNullOrBlank()) {
                    return Result.failure(
                        Exception("Pairing response missing credentials (expected access_token or access_code + screen_id)"),
                    )
                }

                // A screen id of 0 means none was resolved. The device key falls back from a
                // non-blank deviceId to a positive screen id, and finally to the MAC argument.
                val resolvedScreenId = pairedScreenId ?: 0
                val deviceKey =
                    paired.deviceId?.takeIf { it.isNotBlank() }
                        ?: resolvedScreenId.takeIf { it > 0 }?.toString()
                        ?: macAddress
                // Operating hours are stored as a JSON string built with a fresh Moshi instance,
                // and stay null when the response has none.
                val opHoursJson =
                    paired.operatingHours?.let { hours ->
                        Moshi.Builder()
                            .build()
                            .adapter(OperatingHours::class.java)
                            .toJson(hours)
                    }

                prefs.macAddress = macAddress
                // When no token exchange set an expiry, the token taken directly from the pairing
                // response is given a default lifetime of one hour.
                prefs.persistProvisioningSession(
                    deviceId = deviceKey,
                    accessToken = accessToken,
                    screenId = resolvedScreenId,
                    accessCode = accessCode,
                    tokenExpiresAt =
                        tokenExpiryMs ?: (System.currentTimeMillis() + 3_600_000L),
                    operatingHoursJson = opHoursJson,
                )
                // Each successful pairing starts a new random session id.
                prefs.sessionId = UUID.randomUUID().toString()
                Timber.i("Pairing successful! screenId=$pairedScreenId")
                TelemetryWorker.runOnce(context)
                return Result.success(Unit)
            } else {
                // This branch does nothing else, so control returns to the top of the outer loop
                // and a new pairing code is requested.
                Timber.i("Pairing timeout — refreshing pairing code")
                // Retour à la boucle externe pour rafraîchir la session.
            }
        }
    }


    /**
     * Refresh the player token using the stored access code.
     */
    suspend fun refreshToken(): Result<Unit> = withContext(Dispatchers.IO) {
        // This depends on the screen id and access code saved by a successful pairing. On any
        // failure, the stored token and expiry are left unchanged.
        val screenId = prefs.screenId
        val accessCode = prefs.accessCode
        if (screenId == null || accessCode.isNullOrBlank()) {
            return@withContext Result.failure(Exception("No access code stored"))
        }
        val tokenResponse = exchangeToken(screenId, accessCode)
        val tokenBody = tokenResponse?.body()
        // A successful response with no body is treated as a failure, and the failure message then
        // includes the HTTP code.
        if (tokenResponse == null || !tokenResponse.isSuccessful || tokenBody == null) {
            return@withContext Result.failure(Exception("Token refresh failed: ${tokenResponse?.code()}"))
        }
        prefs.accessToken = tokenBody.accessToken
        prefs.tokenExpiresAt = System.currentTimeMillis() + tokenBody.expiresIn * 1000
        // This runs only after the new token is saved. A config fetch failure is logged but does
        // not change the success result.
        fetchPlayerConfig()
        Result.success(Unit)
    }

    /**
     * Check if this device is still paired by refreshing its token.
     */
    suspend fun isDeviceStillPaired(macAddress: String): Boolean? = withContext(Dispatchers.IO) {
        // A successful check also replaces the stored token and expiry. Any failure from
        // refreshToken, including a missing access code, yields false, never null.
        refreshToken().isSuccess
    }
}
