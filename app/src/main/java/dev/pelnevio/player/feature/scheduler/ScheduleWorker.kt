/*
 * Keeps a chain of one-off background jobs that fetch and apply the schedule, and queue a download
 * pass when that reports a change. The companion's enqueue both starts the chain with zero delay
 * and, from doWork, queues each next run under the same unique work name, so only one chain
 * exists.
 */
package dev.pelnevio.player.feature.scheduler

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
import dev.pelnevio.player.feature.downloader.DownloadWorker
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Built by assisted injection: WorkManager supplies the context and parameters, and the repository
 * comes from the dependency graph.
 */
class ScheduleWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val scheduleRepo: ScheduleRepository
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Timber.i("ScheduleWorker running")
        // A true result here is the only trigger for the extra download pass.
        val updated = scheduleRepo.fetchAndApply()
        if (updated) {
            // Schedule changed — queue a one-off download pass
            DownloadWorker.enqueueOnce(applicationContext)
        }
        // Runs whether or not the schedule changed, so an unchanged fetch still keeps the chain
        // going.
        enqueue(applicationContext, SYNC_INTERVAL_MINUTES)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "schedule_sync"
        private const val SYNC_INTERVAL_MINUTES = 3L

        /**
         * WorkManager runs periodic work at most every 15 minutes, so each run queues the next one
         * [delayMinutes] on; KEEP leaves a queued run in place, and a run appends its successor.
         */
        fun enqueue(context: Context, delayMinutes: Long = 0) {
            // With a delay of 3, the successor becomes eligible about three minutes after it is
            // queued, and it still waits until a network connection is available.
            val request = OneTimeWorkRequestBuilder<ScheduleWorker>()
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                if (delayMinutes == 0L) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
            Timber.i("ScheduleWorker enqueued (every $SYNC_INTERVAL_MINUTES min)")
        }
    }
}
