/*
 * Runs ScheduleWorker and DownloadWorker once per call against BackendStandIn serving creatives 1
 * and 2. It checks the stored schedule.json, the files under downloads, the DownloadedAsset rows
 * and the follow-up work left queued. AssetCacheRulesTest calls DownloadRepository directly on
 * rows it writes itself, covering TTL expiry, lookup by URL and where a file may be written.
 */
package dev.pelnevio.player.feature.work

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.pelnevio.player.FreshWorkManager
import dev.pelnevio.player.app
import dev.pelnevio.player.core.data.db.entity.DownloadedAssetEntity
import dev.pelnevio.player.creative
import dev.pelnevio.player.database
import dev.pelnevio.player.feature.downloader.DownloadRepository
import dev.pelnevio.player.feature.downloader.DownloadWorker
import dev.pelnevio.player.feature.scheduler.ScheduleWorker
import dev.pelnevio.player.provision
import dev.pelnevio.player.runWork
import dev.pelnevio.stubs.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScheduleAndCacheWorkTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    private val backend = BackendStandIn()
    private val video = creative(1, "mp4", "video/mp4")
    private val image = creative(2, "png", "image/png")
    private val scheduleFile get() = File(app.filesDir, "schedule.json")
    private val downloads get() = File(app.filesDir, "downloads")

    @Before fun setUp() {
        provision(backend)
        backend.creatives = listOf(video, image)
    }

    @After fun stop() = backend.close()

    private fun sync() = runWork(OneTimeWorkRequest.Builder(ScheduleWorker::class.java).build())
    private fun download() = runWork(OneTimeWorkRequest.Builder(DownloadWorker::class.java).build())
    /**
     * This is a suffix match, so the schedule path counts whatever screen id precedes it.
     */
    private fun scheduleCalls() = backend.requests.count { it.path!!.endsWith("/schedule/") }

    @Test
    fun aScheduleIsFetchedValidatedStoredAndQueuesTheDownload() {
        sync()
        assertTrue(scheduleFile.readText().contains(backend.creativeUrl(video)))
        assertEquals("1", app.prefs.scheduleVersion)
        assertNotNull(app.prefs.lastSync)
        // Storing the schedule queues exactly one asset_download unique work entry.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("asset_download").get().size)
        // The next schedule_sync run is queued 180 000 ms, three minutes, out.
        assertEquals(180_000L, WorkManager.getInstance(app).getWorkInfosForUniqueWork("schedule_sync").get().single().initialDelayMillis)
    }

    @Test
    fun aServerErrorIsRetriedAndA401RefreshesTheTokenFirst() {
        // The backend answers 503, then 401, then normally: three schedule calls in all, with a
        // token refresh after the 401.
        backend.failNext("/schedule/", 503, 401)
        sync()
        assertEquals(3, scheduleCalls())
        assertTrue(backend.requests.any { it.path == "/player/token/" })
        assertEquals("1", app.prefs.scheduleVersion)
    }

    @Test
    fun a401ThatOutlastsEachTokenRefreshEndsTheSync() {
        // Ten 401s are queued but only five schedule calls are made, so the worker stops with
        // answers left in the queue and stores no version.
        backend.failNext("/schedule/", *IntArray(10) { 401 })
        sync()
        assertEquals(5, scheduleCalls())
        assertNull(app.prefs.scheduleVersion)
    }

    @Test
    fun aScheduleWithAZeroLengthSlotIsRefused() {
        // A slot length of 0 gets the schedule refused: no file is written and no version is
        // stored.
        backend.slotDurationOverride = 0
        sync()
        assertFalse(scheduleFile.exists())
        assertNull(app.prefs.scheduleVersion)
    }

    @Test
    fun aForbiddenScheduleKeepsProvisioning() {
        // A 403 causes one call only; it is not retried and, unlike a 401 in the proof-of-play
        // sync, it keeps provisioning.
        backend.failNext("/schedule/", 403)
        sync()
        assertEquals(1, scheduleCalls())
        assertTrue(app.prefs.isProvisioned)
    }

    @Test
    fun everyCreativeIsCachedWithItsChecksumAndAWrongChecksumIsRefused() {
        // The advertised checksum is of a one-byte array, not of the 64 bytes served, so only this
        // creative's file and row must be missing.
        val forged = BackendStandIn.Creative(3, "ad3.png", "image/png", ByteArray(64) { 7 }, 2, checksum = BackendStandIn.sha256(ByteArray(1)))
        backend.creatives = listOf(video, image, forged)
        sync()
        download()
        assertArrayEquals(video.bytes, File(downloads, "creative-1.mp4").readBytes())
        assertArrayEquals(image.bytes, File(downloads, "creative-2.png").readBytes())
        assertFalse(File(downloads, "creative-3.png").exists())
        val rows = runBlocking { database().downloadedAssetDao().getAll() }
        assertEquals(setOf("creative-1", "creative-2"), rows.map { it.id }.toSet())
        assertEquals(BackendStandIn.sha256(video.bytes), rows.first { it.id == "creative-1" }.hash)
    }

    @Test
    fun assetsNoLongerScheduledOrOverTheSizeLimitAreCollected() {
        sync()
        download()
        backend.creatives = listOf(image)
        // A version 2 schedule without creative 1 makes the next download pass delete
        // creative-1.mp4 but keep creative-2.png.
        backend.scheduleVersion = 2
        sync()
        download()
        assertFalse(File(downloads, "creative-1.mp4").exists())
        assertTrue(File(downloads, "creative-2.png").exists())

        // A 0 MB limit leaves room for nothing, so every cached row is collected.
        app.prefs.cacheLimitMb = 0
        download()
        assertEquals(0, runBlocking { database().downloadedAssetDao().getCount() })
    }
}

@RunWith(AndroidJUnit4::class)
class AssetCacheRulesTest {
    private val dao by lazy { database().downloadedAssetDao() }
    /**
     * Built directly on the test database and prefs, with a plain OkHttpClient.
     */
    private val repo by lazy { DownloadRepository(app, dao, app.prefs, OkHttpClient()) }

    /**
     * Writes a 4-byte file under downloads and a row for it with URL u-<id>, downloaded ageS
     * seconds ago and holding the given TTL.
     */
    private fun cached(id: String, ageS: Long, ttlS: Int): File {
        val file = File(app.filesDir, "downloads/$id.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4)) }
        runBlocking { dao.insertOrReplace(DownloadedAssetEntity(id, "u-$id", file.path, 4, "h", 0, cacheTtlSec = ttlS,
            downloadedAtMs = System.currentTimeMillis() - ageS * 1000)) }
        return file
    }

    @Test
    fun anAssetPastItsTtlIsDroppedOnLookupAndOneWithinItIsServed() {
        val stale = cached("stale", ageS = 120, ttlS = 60)
        val fresh = cached("fresh", ageS = 10, ttlS = 60)
        // At 120 s old against a 60 s TTL, the lookup gives null and the file is deleted.
        assertNull(runBlocking { repo.resolveLocalPath("stale") })
        assertFalse(stale.exists())
        // No row has the id other-id, so the fresh row is found by its URL, 10 s into its 60 s
        // TTL.
        assertEquals(fresh.path, runBlocking { repo.resolveLocalPath("other-id", "u-fresh") })
    }

    @Test
    fun aUrlWhoseLastSegmentHasNoDotIsCachedInTheDownloadsFolder() {
        val backend = BackendStandIn().apply { creatives = listOf(BackendStandIn.Creative(9, "ad9", "video/mp4", ByteArray(16) { 9 }, 2)) }
        // The query holds a dot and a slash, yet the file must land directly in downloads.
        val path = backend.use { runBlocking { repo.downloadAsset(it.url + "creatives/ad9?token=a.b/c", "creative-9") } }
        assertEquals(File(app.filesDir, "downloads"), File(path).parentFile)
        assertArrayEquals(ByteArray(16) { 9 }, File(path).readBytes())
    }

    @Test(expected = IllegalArgumentException::class)
    fun aNameThatLeavesTheDownloadsFolderIsRefused() {
        runBlocking { repo.downloadAsset("http://127.0.0.1:9/x.png", "../outside") }
    }
}
