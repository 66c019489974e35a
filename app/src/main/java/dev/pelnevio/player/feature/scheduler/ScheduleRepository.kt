/*
 * Fetches this device's schedule from the server, checks it and stores it as JSON in the app's
 * files directory, with the applied version kept in SecurePrefs. fetchAndApply handles retries,
 * backoff and a token refresh on 401, then passes the body to applySchedule. applySchedule skips a
 * version already stored, validates the schedule and writes it through a temp file before
 * recording the version; readLocal parses that file back. getNextAd and checkScreenFallback each
 * wrap one API call, with a single token refresh and retry after a 401.
 */
package dev.pelnevio.player.feature.scheduler

import android.content.Context
import android.content.Intent
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.network.PelnevioApi
import dev.pelnevio.player.core.network.model.NextAdResponse
import dev.pelnevio.player.core.network.model.ScheduleResponse
import dev.pelnevio.player.feature.provisioning.ProvisioningRepository
import dev.pelnevio.player.feature.telemetry.TelemetryWorker
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.delay
import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber

@Singleton
class ScheduleRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: PelnevioApi,
    private val prefs: SecurePrefs,
    private val moshi: Moshi,
    private val provisioningRepo: ProvisioningRepository,
) {
    /**
     * Both getters build a new File on each access; both paths share filesDir, so the rename below
     * stays within one directory.
     */
    private val scheduleFile: File get() = File(context.filesDir, "schedule.json")
    private val scheduleTmp: File get() = File(context.filesDir, "schedule.json.tmp")

    suspend fun fetchAndApply(): Boolean {
        if (!prefs.isProvisioned) {
            Timber.d("Skipping schedule sync — device not provisioned")
            return false
        }
        // Without a stored device id the sync ends before any network call.
        val deviceId = prefs.deviceId ?: return false
        var attempt = 0
        var tokenRefreshed = false
        var backoffMs = 300L
        // Up to four requests, and one more after the first token refresh; each 429/500/502/503 or
        // exception waits backoffMs plus 0–399 ms of jitter, then doubles it: 300, 600, 1200 and
        // 2400 ms base.
        while (attempt < 4) {
            attempt++
            try {
                val resp = api.getSchedule(deviceId)
                if (resp.isSuccessful) {
                    // A successful response with no body counts as a failure and is not retried.
                    val schedule = resp.body() ?: return false
                    val responseJson = try {
                        // The indented JSON is only for the log below; if serialization throws,
                        // the log falls back to toString.
                        moshi.adapter(ScheduleResponse::class.java).indent("  ").toJson(schedule)
                    } catch (_: Exception) {
                        schedule.toString()
                    }
                    Timber.i("Schedule fetch success: loopsCount=${schedule.loops.size}\nResponse payload:\n$responseJson")
                    val applied = applySchedule(schedule)
                    if (applied) {
                        // lastSync is also updated when applySchedule returns true because the
                        // version was already stored, not only after a new write.
                        prefs.lastSync = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                    }
                    return applied
                } else if (listOf(429, 500, 502, 503).contains(resp.code())) {
                    Timber.w("Schedule fetch ${resp.code()}, retrying ($attempt/4)")
                    delay(backoffMs + Random.nextLong(400))
                    backoffMs *= 2
                } else if (resp.code() == 401) {
                    Timber.w("Schedule fetch 401 — attempting token refresh")
                    val refreshResult = provisioningRepo.refreshToken()
                    if (refreshResult.isSuccess) {
                        Timber.i("Token refreshed, retrying schedule fetch")
                        // The first refreshed token does not use up an attempt; later ones do, so a
                        // server that keeps answering 401 still ends the loop.
                        if (!tokenRefreshed) attempt--
                        tokenRefreshed = true
                        continue // retry the schedule fetch with new token
                    } else {
                        // A failed Result without a message gives an empty string here, so the
                        // re-pair check below does not match.
                        val msg = refreshResult.exceptionOrNull()?.message ?: ""
                        // Only a failure message containing "Re-pair required" (any case) clears
                        // provisioning; any other failure keeps the device provisioned and waits
                        // for the next cycle.
                        if (msg.contains("Re-pair required", ignoreCase = true)) {
                            Timber.e("Schedule fetch 401 + refresh says re-pair required — clearing provisioning")
                            prefs.clearProvisioning()
                        } else {
                            Timber.w("Schedule fetch 401 + refresh failed ($msg) — will retry next cycle")
                        }
                        return false // either re-pairing or retry next cycle
                    }
                } else if (resp.code() == 403) {
                    // Unlike the re-pair case, a 403 leaves the provisioning state in prefs
                    // untouched.
                    Timber.w("Schedule fetch 403 — screen may be deactivated, not clearing provisioning")
                    return false
                } else {
                    Timber.e("Schedule fetch failed: ${resp.code()}")
                    return false
                }
            } catch (e: Exception) {
                // Any exception is treated like a retryable status code and uses the same shared
                // backoff.
                Timber.e(e, "Schedule fetch network error, retrying")
                delay(backoffMs + Random.nextLong(400))
                backoffMs *= 2
            }
        }
        // Reached only after every attempt ended in a retryable status or an exception.
        Timber.w("Schedule fetch exhausted retries")
        return false
    }

    private fun applySchedule(schedule: ScheduleResponse): Boolean {
        // The schedule version is the highest loop version, so loops with versions 3 and 7 give
        // "7". No loops gives 0, which validate then rejects.
        val newVersion = schedule.loops.maxOfOrNull { it.version } ?: 0
        val currentVersion = prefs.scheduleVersion ?: ""

        // The comparison is made as strings, and an empty stored version always lets the schedule
        // through, so a first sync always writes the file.
        if (currentVersion.isNotEmpty() && currentVersion == newVersion.toString()) {
            Timber.d("Schedule version $newVersion already local, skipping")
            return true
        }

        // Validate
        if (!validate(schedule)) {
            Timber.w("Schedule validation failed")
            return false
        }

        // Write to a temp file, then move it into place
        val adapter = moshi.adapter(ScheduleResponse::class.java)
        val json = adapter.toJson(schedule)
        try {
            scheduleTmp.writeText(json)
            // The old file is deleted before the temp file is renamed over it.
            if (scheduleFile.exists()) scheduleFile.delete()
            scheduleTmp.renameTo(scheduleFile)
        } catch (e: Exception) {
            Timber.e(e, "Failed to write schedule file")
            return false
        }
        // The version is stored only after the write block finishes without an exception, so a
        // failed write leaves the old version in place and a later sync tries again.
        prefs.scheduleVersion = newVersion.toString()
        Timber.i("Schedule updated: $currentVersion → $newVersion")
        return true
    }

    private fun validate(s: ScheduleResponse): Boolean {
        if (s.loops.isEmpty()) return false
        for (loop in s.loops) {
            for (slot in loop.slots) {
                // A single slot with a duration of zero or less rejects the whole schedule.
                if (slot.durationS <= 0) return false
            }
        }
        return true
    }

    fun readLocal(): ScheduleResponse? {
        // Returns null both when no schedule was ever written and when the stored file cannot be
        // read or parsed.
        if (!scheduleFile.exists()) return null
        return try {
            val json = scheduleFile.readText()
            moshi.adapter(ScheduleResponse::class.java).fromJson(json)
        } catch (e: Exception) {
            Timber.e(e, "Error reading local schedule")
            null
        }
    }

    suspend fun getNextAd(screenId: Int): Response<NextAdResponse> {
        var resp = api.getNextAd(
            screenId = screenId
        )
        // Only one refresh is tried; the retried response is returned as it is, even if it is
        // another 401.
        if (resp.code() == 401) {
            Timber.w("Next-ad fetch 401 — attempting token refresh")
            val refreshResult = provisioningRepo.refreshToken()
            if (refreshResult.isSuccess) {
                Timber.i("Token refreshed, retrying next-ad fetch")
                resp = api.getNextAd(
                    screenId = screenId
                )
            } else {
                val msg = refreshResult.exceptionOrNull()?.message ?: ""
                if (msg.contains("Re-pair required", ignoreCase = true)) {
                    Timber.e("Next-ad fetch 401 + refresh says re-pair required — clearing provisioning")
                    prefs.clearProvisioning()
                    // The broadcast is limited to this app's own package, so only its own
                    // receivers get it.
                    context.sendBroadcast(Intent(TelemetryWorker.ACTION_SCREEN_REMOVED).setPackage(context.packageName))
                }
            }
        }
        // The body may still be null on success; Moshi or toString then puts that null into the
        // log line.
        if (resp.isSuccessful) {
            val body = resp.body()
            val responseJson = try {
                moshi.adapter(NextAdResponse::class.java).indent("  ").toJson(body)
            } catch (_: Exception) {
                body.toString()
            }
            Timber.i("Next-ad fetch success: requestId=${body?.requestId} creativeId=${body?.creativeId}\nResponse payload:\n$responseJson")
        } else {
            Timber.w("Next-ad fetch failed: ${resp.code()}")
        }
        return resp
    }

    suspend fun checkScreenFallback(screenId: Int): Response<ResponseBody> {
        val resp = api.getScreenFallback(screenId)
        // Unlike getNextAd, a failed refresh here neither clears provisioning nor broadcasts; the
        // original 401 response is returned.
        if (resp.code() == 401) {
            Timber.w("Screen fallback check 401 — attempting token refresh")
            val refreshResult = provisioningRepo.refreshToken()
            if (refreshResult.isSuccess) {
                Timber.i("Token refreshed, retrying screen fallback check")
                return api.getScreenFallback(screenId)
            }
        }
        return resp
    }
}
