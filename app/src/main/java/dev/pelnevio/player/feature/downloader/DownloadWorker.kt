/*
 * Runs as a WorkManager job that walks every slot of the locally stored schedule, fetches each
 * slot's next ad creative and then prunes the cache. doWork first clears the referenced mark on
 * all cached entries, then re-marks each asset whose download call returns, so the final
 * collection sees only this run's marks. enqueueOnce is the way in and keeps at most one queued
 * run under a fixed name.
 */
package dev.pelnevio.player.feature.downloader

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.util.AssetIdResolver
import dev.pelnevio.player.feature.scheduler.ScheduleRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import timber.log.Timber

/** Pre-downloads ad creatives of the local schedule into the asset cache. */
class DownloadWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val scheduleRepo: ScheduleRepository,
    private val downloadRepo: DownloadRepository,
    private val prefs: SecurePrefs,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Timber.i("DownloadWorker running")
        // With no local schedule the run ends at once, before any mark is cleared or collection
        // runs, so the cache is left untouched.
        val schedule = scheduleRepo.readLocal() ?: return Result.success()
        downloadRepo.markAllUnreferenced()

        for (slot in schedule.loops.flatMap { it.slots }) {
            val ad = slot.nextAd ?: continue
            val url = ad.creativeUrl ?: continue
            val assetId = AssetIdResolver.fromSlotAd(ad)
            // The ad's own TTL in seconds wins; the stored preference is only the fallback.
            val ttl = ad.cacheTtlS ?: prefs.cacheTtlSec
            try {
                downloadRepo.downloadAsset(url, assetId, AssetIdResolver.expectedHash(ad.requestId), ttl)
                // Marked only once downloadAsset returns without throwing, so an asset whose
                // download failed stays unmarked for the collection below.
                downloadRepo.markReferenced(assetId)
            } catch (e: Exception) {
                // A cancelled run stops here, before the collection; a failed slot is logged and
                // skipped, and the run still returns success.
                if (e is CancellationException) throw e
                Timber.e(e, "Failed to download asset for slot ${slot.index}")
            }
        }

        // Drops cached assets that no slot referenced in this run
        downloadRepo.garbageCollect()
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "asset_download"

        fun enqueueOnce(context: Context) {
            val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any pending or running run with this name, and the rethrow in the
            // catch lets such a run stop before its collection step.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
