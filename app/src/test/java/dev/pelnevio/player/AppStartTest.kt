/*
 * Checks that the app starts with injection in place: the prefs give a session id, WorkManager
 * builds workers through Hilt, and each of the four workers ends SUCCEEDED when run once on a
 * fresh WorkManager, with the device unprovisioned and no backend set up.
 */
package dev.pelnevio.player

import androidx.hilt.work.HiltWorkerFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import dev.pelnevio.player.feature.downloader.DownloadWorker
import dev.pelnevio.player.feature.proofofplay.PopWorker
import dev.pelnevio.player.feature.scheduler.ScheduleWorker
import dev.pelnevio.player.feature.telemetry.TelemetryWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    @Test
    fun appStartsInjectedAndWorkManagerBuildsEachWorkerThroughHilt() {
        assertNotNull(app.prefs.sessionId)
        assertTrue(app.workManagerConfiguration.workerFactory is HiltWorkerFactory)
        // The worker's simple name is the assertion message, so a failure names the worker that
        // did not succeed.
        for (worker in listOf(ScheduleWorker::class, PopWorker::class, TelemetryWorker::class, DownloadWorker::class)) {
            val info = runWork(OneTimeWorkRequest.Builder(worker.java).build())
            assertEquals(worker.simpleName, WorkInfo.State.SUCCEEDED, info.state)
        }
    }
}
