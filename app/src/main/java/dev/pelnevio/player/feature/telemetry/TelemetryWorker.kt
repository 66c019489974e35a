package dev.pelnevio.player.feature.telemetry

import android.content.Context
import android.content.Intent
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import java.util.concurrent.TimeUnit
import timber.log.Timber

class TelemetryWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val mqtt: MqttService,
    private val telemetryRepo: TelemetryRepository,
    private val prefs: SecurePrefs,
    private val moshi: Moshi
) : CoroutineWorker(context, params) {

    companion object {
        private const val WORK_NAME = "telemetry"
        const val ACTION_SCREEN_REMOVED = "dev.pelnevio.player.ACTION_SCREEN_REMOVED"

        /**
         * Schedules the periodic telemetry heartbeat worker with a requested
         * interval of 1 minute. Existing scheduled work is kept.
         */
        fun enqueue(context: Context) {
            // WorkManager raises any periodic interval below its 15-minute minimum to 15 minutes,
            // so this runs at most every 15 minutes despite the 1 requested.
            val request = PeriodicWorkRequestBuilder<TelemetryWorker>(
                1L, TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED) // Executes regardless of connectivity
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    1L, TimeUnit.MINUTES
                )
                .build()

            // KEEP leaves an already scheduled request untouched, so a changed interval,
            // constraints or backoff take effect only after this work name is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            Timber.i("TelemetryWorker enqueued (every 1 min)")
        }

        /**
         * Executes a one-off immediate run of the telemetry worker.
         */
        fun runOnce(context: Context) {
            // Unlike the periodic run, this waits for a network connection before starting.
            val request = OneTimeWorkRequestBuilder<TelemetryWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            WorkManager.getInstance(context).enqueue(request)
            Timber.i("TelemetryWorker runOnce enqueued to start heartbeat immediately")
        }
    }

    override suspend fun doWork(): Result {
        Timber.d("TelemetryWorker running")

        // Connect MQTT if needed; the REST heartbeat runs afterwards.
        if (!mqtt.isConnected) {
            mqtt.connect()
        }

        // 1. Send REST heartbeat.
        // ScreenRemoved means the backend has deleted the screen,
        // so clear provisioning and stop.
        when (val result = telemetryRepo.sendHeartbeat()) {
            is HeartbeatResult.ScreenRemoved -> {
                Timber.w("Screen removed on backend — clearing provisioning and notifying UI")
                // Provisioning is cleared before the broadcast, so receivers already see the
                // device as unprovisioned.
                prefs.clearProvisioning()
                // Notify the UI within this app
                val intent = Intent(ACTION_SCREEN_REMOVED).apply {
                    // Setting the package limits delivery to this app's own receivers.
                    setPackage(applicationContext.packageName)
                }
                applicationContext.sendBroadcast(intent)
                return Result.success() // Stop work without publishing telemetry
            }
            is HeartbeatResult.TransientError -> Timber.w("REST heartbeat transient error (${result.httpCode}) — will retry next cycle")
            // These, like a transient error, fall through to the MQTT publish, so a failed
            // heartbeat never makes the run retry.
            HeartbeatResult.Success, HeartbeatResult.NotProvisioned -> {}
        }

        // 1.b. If device already bound but inventory not yet reported, send
        // inventory before publishing MQTT telemetry.
        if (prefs.isProvisioned && prefs.inventoryVersion == 0) {
            Timber.i("Device provisioned but inventory not reported — sending technical inventory snapshot")
            // Checked on every run, so this repeats each cycle while the stored inventory version
            // stays 0.
            telemetryRepo.sendInventory()
        }

        // 2. Collect telemetry payload for MQTT
        val telemetryMap = telemetryRepo.collectTelemetryMap()
        // Generic type arguments are erased at runtime, so Moshi needs the Map<String, Any> type
        // spelled out to build a map adapter.
        val mapType = Types.newParameterizedType(
            Map::class.java, 
            String::class.java, 
            Any::class.java
        )
        val payloadJson = moshi.adapter<Map<String, Any?>>(mapType).toJson(telemetryMap)
        Timber.d("MQTT telemetry payload JSON: $payloadJson")
        
        // 3. Publish snapshot to MQTT and flush buffer
        mqtt.publish(payloadJson)
        mqtt.flushBuffer()

        return Result.success()
    }
}
