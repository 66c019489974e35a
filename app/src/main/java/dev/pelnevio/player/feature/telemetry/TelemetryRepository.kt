/*
 * Collects device and app health readings from Android system services and reports them to the
 * backend in two forms: a periodic heartbeat and a versioned hardware inventory.
 * buildHeartbeatRequest gathers storage, memory, uptime, battery, temperature, Wi-Fi and
 * download-folder readings through private helpers that return null or zero instead of throwing.
 * sendHeartbeat posts that request, maps the HTTP outcome onto HeartbeatResult, and clears the
 * error tracker's logs only after a successful post. On a 401 it asks the provisioning repository
 * for a token refresh and retries once. sendInventory bumps a stored version counter only when the
 * server accepts the report, and both senders return early when the device is not provisioned.
 */
package dev.pelnevio.player.feature.telemetry

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock

import com.squareup.moshi.Moshi

import dagger.hilt.android.qualifiers.ApplicationContext

import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.network.PelnevioApi
import dev.pelnevio.player.core.network.model.AppData
import dev.pelnevio.player.core.network.model.DeviceData
import dev.pelnevio.player.core.network.model.HeartbeatRequest
import dev.pelnevio.player.core.network.model.HeartbeatResponse
import dev.pelnevio.player.core.network.model.InventoryRequest
import dev.pelnevio.player.core.util.ErrorTracker
import dev.pelnevio.player.core.util.NetworkMonitor
import dev.pelnevio.player.feature.provisioning.ProvisioningRepository

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException

import timber.log.Timber

/**
 * Because appStartTime is captured in the constructor, activeSeconds in each heartbeat measures
 * time since this object was built, not since boot.
 */
@Singleton
class TelemetryRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val prefs: SecurePrefs,
    private val api: PelnevioApi,
    private val networkMonitor: NetworkMonitor,
    private val provisioningRepo: ProvisioningRepository,
    private val errorTracker: ErrorTracker,
    private val moshi: Moshi
) {
    // App start time — set once when this singleton is created (application startup)
    private val appStartTime = SystemClock.elapsedRealtime()

    /**
     * Snapshot of one reading pass; uptimeSec is always uptimeMs divided by 1000, so the two never
     * disagree.
     */
    private data class DeviceMetrics(
        val freeStorageMb: Long,
        val totalStorageMb: Long,
        val uptimeMs: Long,
        val uptimeSec: Long,
        val ramMb: Long
    )

    /**
     * Sizes are converted from bytes to MiB with integer division, which truncates: 3,221,225,471
     * bytes of RAM reports as 3071, not 3072.
     */
    private fun collectDeviceMetrics(): DeviceMetrics {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Stats the data partition, where the app's own files live; availableBytes counts only
        // space usable by apps, so it can be smaller than raw free space.
        val statFs = StatFs(Environment.getDataDirectory().path)
        val freeStorageBytes = statFs.availableBytes
        val freeStorageMb = freeStorageBytes / (1024 * 1024)
        val totalStorageMb = statFs.totalBytes / (1024 * 1024)

        // elapsedRealtime counts from boot and includes deep sleep, so this is device uptime:
        // 7,265,400 ms becomes 7265 s.
        val uptimeMs = SystemClock.elapsedRealtime()
        val uptimeSec = uptimeMs / 1000
        val ramMb = memoryInfo.totalMem / (1024 * 1024)

        return DeviceMetrics(freeStorageMb, totalStorageMb, uptimeMs, uptimeSec, ramMb)
    }

    // ── Temperature ──────────────────────────────────────────────────────────

    private fun getTemperatureCelsius(): Float? {
        return try {
            // Passing a null receiver for the sticky battery broadcast returns the last delivered
            // intent without keeping a receiver registered; the result is null if no such
            // broadcast exists.
            val batteryIntent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val tempInt = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            // The extra is in tenths of a degree, so 315 becomes 31.5f; zero or below is reported
            // as null, which also drops genuine readings at or under 0 °C.
            if (tempInt != null && tempInt > 0) tempInt / 10.0f else null
        } catch (_: Exception) {
            // Any failure yields null so the heartbeat can still be built.
            null
        }
    }

    // ── Battery Percent ──────────────────────────────────────────────────────

    private fun getBatteryPercent(): Float? {
        return try {
            val batteryStatus = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Level 45 on a scale of 50 gives 90.0; a missing extra falls back to -1 and produces
            // null.
            if (level >= 0 && scale > 0) level * 100f / scale else null
        } catch (_: Exception) {
            null
        }
    }

    // ── WiFi Signal ──────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun getWifiSignalDbm(): Int? {
        return try {
            // The safe cast yields null if the service is unavailable, which flows through to a
            // null result.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val rssi = wifiManager?.connectionInfo?.rssi
            // -127 is treated as no usable signal reading and reported as null.
            if (rssi != null && rssi != -127) rssi else null
        } catch (_: Exception) {
            null
        }
    }

    // ── Offline Buffer Size ──────────────────────────────────────────────────

    private fun getOfflineBufferMb(): Long {
        return try {
            // A missing directory, or a file where the directory should be, counts as zero.
            val downloadDir = File(context.filesDir, "downloads")
            if (!downloadDir.exists() || !downloadDir.isDirectory) return 0L
            // Only direct children are summed, so the contents of nested subdirectories are not
            // counted.
            val totalBytes = downloadDir.listFiles()?.sumOf { it.length() } ?: 0L
            // Truncated to whole MiB, so a folder holding less than 1 MiB reports 0.
            totalBytes / (1024 * 1024)
        } catch (_: Exception) {
            0L
        }
    }

    // ── Heartbeat Request Builder ────────────────────────────────────────────

    fun buildHeartbeatRequest(): HeartbeatRequest {
        val metrics = collectDeviceMetrics()
        val nowElapsed = SystemClock.elapsedRealtime()
        // e.g. 125,900 ms since construction gives 125 s.
        val appUptimeSec = (nowElapsed - appStartTime) / 1000

        val tempCelsius = getTemperatureCelsius()
        val batteryPercent = getBatteryPercent()
        val wifiDbm = getWifiSignalDbm()
        val networkType = networkMonitor.getNetworkType()
        val offlineBufferMb = getOfflineBufferMb()
        // Errors and crash logs are only read here; they are cleared later by sendHeartbeat after
        // a successful post, so a failed send carries them again next time.
        val appErrors = errorTracker.getErrors()
        val crashLogs = errorTracker.getCrashLogs()

        // A stored screenId of 0 is sent as null. Several values are deliberately sent twice under
        // different field names, such as both temperature fields, both version fields and both
        // error lists.
        return HeartbeatRequest(
            screenId = prefs.screenId?.takeIf { it != 0 },
            uptimeSeconds = metrics.uptimeSec,
            activeSeconds = appUptimeSec,
            healthStatus = "ok",
            appVersion = BuildConfig.VERSION_NAME,
            // Top-level fields
            freeStorageMb = metrics.freeStorageMb,
            temperatureCelsius = tempCelsius,
            sessionId = prefs.sessionId,
            deviceData = DeviceData(
                null,
                ramMb = metrics.ramMb,
                freeStorageMb = metrics.freeStorageMb,
                storageMb = metrics.totalStorageMb,
                temperatureCelsius = tempCelsius,
                tempCelsius = tempCelsius,
                batteryPercent = batteryPercent,
                wifiSignalDbm = wifiDbm,
                networkType = networkType,
                uptimeSec = metrics.uptimeSec
            ),
            appData = AppData(
                appVersion = BuildConfig.VERSION_NAME,
                version = BuildConfig.VERSION_NAME,
                lastSync = prefs.lastSync,
                offlineBufferMb = offlineBufferMb,
                recentErrors = appErrors,
                errors = appErrors,
                crashLogs = crashLogs
            )
        )
    }

    /**
     * Lazily built, two-space-indented adapters used only to pretty-print payloads for logging;
     * the network call serializes the request on its own.
     */
    private val heartbeatAdapter by lazy {
        moshi.adapter(HeartbeatRequest::class.java).indent("  ")
    }

    private val heartbeatResponseAdapter by lazy {
        moshi.adapter(HeartbeatResponse::class.java).indent("  ")
    }

    suspend fun sendHeartbeat(): HeartbeatResult {
        // Unprovisioned devices neither build nor send a request.
        if (!prefs.isProvisioned) {
            Timber.d("Skipping heartbeat — device not provisioned")
            return HeartbeatResult.NotProvisioned
        }

        try {
            val request = buildHeartbeatRequest()
            // If serialization for the log fails, toString is used instead, so a logging problem
            // never stops the send.
            val requestJson = try {
                heartbeatAdapter.toJson(request)
            } catch (e: Exception) {
                request.toString()
            }
            Timber.d("Sending REST Heartbeat request payload:\n$requestJson")

            val resp = api.sendHeartbeat(request)

            if (resp.isSuccessful) {
                val body = resp.body()
                val respJson = try {
                    heartbeatResponseAdapter.toJson(body)
                } catch (e: Exception) {
                    body?.toString() ?: "null"
                }
                Timber.i("Heartbeat sent: status=${body?.status} server_time=${body?.serverTime}\nResponse payload:\n$respJson")
                // Clearing after success keeps the next heartbeat from resending errors the server
                // already received.
                errorTracker.clearLogs()
                return HeartbeatResult.Success
            }

            // 401 goes through token refresh, 404 means the backend no longer knows this screen,
            // and every other status is a TransientError carrying that code.
            when (resp.code()) {
                401 -> {
                    // 401 — attempt token refresh before declaring re-pair
                    Timber.w("Heartbeat 401 — attempting token refresh before re-pair")
                    // refreshToken returns a Result; its failure message is used below to decide
                    // whether re-pairing is required.
                    val refreshResult = provisioningRepo.refreshToken()
                    if (refreshResult.isSuccess) {
                        // Refresh succeeded — retry heartbeat once with fresh token
                        Timber.i("Token refreshed, retrying heartbeat")
                        // The request is rebuilt so the retry carries fresh metrics. The retry
                        // happens only once, and a second failure, even another 401, becomes a
                        // TransientError rather than another refresh.
                        val retryRequest = buildHeartbeatRequest()
                        val retryResp = api.sendHeartbeat(retryRequest)
                        if (retryResp.isSuccessful) {
                            val body = retryResp.body()
                            val respJson = try {
                                heartbeatResponseAdapter.toJson(body)
                            } catch (e: Exception) {
                                body?.toString() ?: "null"
                            }
                            Timber.i("Heartbeat retry success: status=${body?.status}\nResponse payload:\n$respJson")
                            errorTracker.clearLogs()
                            return HeartbeatResult.Success
                        }
                        Timber.w("Heartbeat retry failed: ${retryResp.code()} — treating as transient")
                        return HeartbeatResult.TransientError(retryResp.code())
                    }

                    // Refresh itself failed — check if it's a definitive re-pair failure
                    val refreshError = refreshResult.exceptionOrNull()?.message ?: ""
                    // Re-pair is detected only by this case-insensitive substring in the refresh
                    // error message; any other failure falls through to a transient 401.
                    if (refreshError.contains("Re-pair required", ignoreCase = true)) {
                        Timber.e("Heartbeat 401 + refresh says re-pair required — screen removed")
                        return HeartbeatResult.ScreenRemoved
                    }

                    // Refresh failed for any other reason — treat as transient
                    Timber.w("Heartbeat 401 + refresh failed ($refreshError) — treating as transient")
                    return HeartbeatResult.TransientError(401)
                }
                404 -> {
                    Timber.e("Heartbeat 404 — screen not found on backend")
                    return HeartbeatResult.ScreenRemoved
                }
                else -> {
                    Timber.w("Heartbeat failed with transient error: ${resp.code()}")
                    return HeartbeatResult.TransientError(resp.code())
                }
            }
        } catch (e: Exception) {
            // Rethrowing cancellation lets coroutine cancellation propagate instead of being
            // reported as a failed send; code 0 marks failures where no HTTP response arrived.
            if (e is CancellationException) throw e
            Timber.e(e, "Heartbeat network error")
            return HeartbeatResult.TransientError(0)
        }
    }

    /**
     * Builds a flat, string-keyed snapshot in which missing prefs become "unknown" or "none" and
     * the timestamp is wall-clock milliseconds; this class only builds the map and never sends it.
     */
    fun collectTelemetryMap(): Map<String, Any> {
        val metrics = collectDeviceMetrics()
        
        return mapOf(
            "device_id" to (prefs.deviceId ?: "unknown"),
            "session_id" to (prefs.sessionId ?: "unknown"),
            "timestamp" to System.currentTimeMillis(),
            "uptime_seconds" to metrics.uptimeSec,
            "app_version" to BuildConfig.VERSION_NAME,
            "free_storage_mb" to metrics.freeStorageMb,
            "ram_mb" to metrics.ramMb,
            "network_type" to networkMonitor.getNetworkType(),
            "schedule_version" to (prefs.scheduleVersion ?: "none"),
            "health_status" to "ok"
        )
    }

    suspend fun sendInventory(): Boolean {
        if (!prefs.isProvisioned) return false
        // Both the device id, used in the request path, and the MAC address are required; if
        // either is missing the method returns false without any network call.
        val deviceId = prefs.deviceId ?: return false
        val macAddress = prefs.macAddress ?: return false
        
        // The incremented version is stored only after the server accepts it, so a failed report
        // retries with the same number.
        val newVersion = prefs.inventoryVersion + 1
        
        // Collect system stats
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        
        // Rounds GiB to two decimals: 4,000,000,000 bytes is about 3.7253 GiB, times 100 is
        // 372.53, which rounds to 373 and gives 3.73.
        val ramGb = Math.round(memoryInfo.totalMem / (1024.0 * 1024 * 1024) * 100.0) / 100.0
        
        val statFs = StatFs(Environment.getDataDirectory().path)
        val storageGb = Math.round(statFs.totalBytes / (1024.0 * 1024 * 1024) * 100.0) / 100.0

        val inventoryRequest = InventoryRequest(
            macAddress = macAddress,
            inventoryVersion = newVersion,
            appVersion = BuildConfig.VERSION_NAME,
            reportedAt = DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
            inventory = mapOf(
                "cpu" to Build.HARDWARE,
                "ram_gb" to ramGb,
                "storage_gb" to storageGb,
                "os_version" to Build.VERSION.RELEASE,
                "model" to Build.MODEL,
                "manufacturer" to Build.MANUFACTURER
            )
        )
        
        return try {
            val resp = api.reportInventory(deviceId, inventoryRequest)
            if (resp.isSuccessful) {
                prefs.inventoryVersion = newVersion
                Timber.i("Inventory successfully reported: version=$newVersion")
                true
            } else {
                // Reading errorBody consumes the response body, so it can be read only once.
                Timber.e("Inventory report failed: ${resp.code()} - ${resp.errorBody()?.string()}")
                false
            }
        } catch (e: Exception) {
            // As with heartbeats, cancellation is rethrown, and every other exception becomes a
            // plain false result.
            if (e is CancellationException) throw e
            Timber.e(e, "Inventory report network error")
            false
        }
    }
}
