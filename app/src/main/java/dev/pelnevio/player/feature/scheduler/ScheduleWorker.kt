package dev.pelnevio.player.feature.scheduler

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dev.pelnevio.player.feature.downloader.DownloadWorker
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ScheduleWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val scheduleRepo: ScheduleRepository
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Timber.i("ScheduleWorker running")
        val updated = scheduleRepo.fetchAndApply()
        if (updated) {
            // Schedule changed — queue a one-off download pass
            DownloadWorker.enqueueOnce(applicationContext)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "schedule_sync"

        fun enqueue(context: Context) {
            val request = PeriodicWorkRequestBuilder<ScheduleWorker>(3, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            Timber.i("ScheduleWorker enqueued (every 3 min)")
        }
    }
}
