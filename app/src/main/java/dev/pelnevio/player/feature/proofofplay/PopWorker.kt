package dev.pelnevio.player.feature.proofofplay

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Periodically uploads Proof of Play records.
 *
 * - Flushes buffered records to the server every [SYNC_INTERVAL_MINUTES] minutes.
 * - Purges old records afterwards.
 */
class PopWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val popRepo: PopRepository,
) : CoroutineWorker(context, params) {

    /**
     * Purging runs only after syncBatch returns. If syncBatch throws, purgeOld is skipped for this
     * run.
     */
    override suspend fun doWork(): Result {
        Timber.i("PopWorker running")
        popRepo.syncBatch()
        popRepo.purgeOld()
        enqueue(applicationContext, SYNC_INTERVAL_MINUTES)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "pop_sync"

        fun enqueue(context: Context, delayMinutes: Long = 0) {
            // The request runs only while a network is connected. Retries back off exponentially
            // from one minute. WorkManager runs periodic work at most every 15 minutes, so each run
            // queues the next one [delayMinutes] on.
            val request = OneTimeWorkRequestBuilder<PopWorker>()
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_MINUTES, TimeUnit.MINUTES)
                .build()

            // KEEP leaves an already queued pop_sync run untouched, so repeated enqueue calls
            // neither duplicate nor restart the schedule; a run appends its successor.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                if (delayMinutes == 0L) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
            Timber.i("PopWorker enqueued (every $SYNC_INTERVAL_MINUTES min)")
        }

        private const val SYNC_INTERVAL_MINUTES = 5L
        private const val BACKOFF_MINUTES = 1L
    }
}
