/*
 * Drives KioskActivity and PlayerEngine under Robolectric against BackendStandIn, which logs each
 * request the app makes. Each case is judged by Room rows, that request log, prefs, and the
 * shadows of started activities and web views. Most tests provision first, launch through kiosk(),
 * and then wait with advanceUntil or waitUntil for a condition instead of sleeping a fixed time.
 * stop() closes every scenario kept from kiosk() before it closes the backend.
 */
package dev.pelnevio.player.feature.player

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import dev.pelnevio.player.FreshWorkManager
import dev.pelnevio.player.MainActivity
import dev.pelnevio.player.advanceUntil
import dev.pelnevio.player.app
import dev.pelnevio.player.creative
import dev.pelnevio.player.database
import dev.pelnevio.player.feature.downloader.DownloadWorker
import dev.pelnevio.player.feature.scheduler.ScheduleWorker
import dev.pelnevio.player.feature.telemetry.TelemetryWorker
import dev.pelnevio.player.provision
import dev.pelnevio.player.runWork
import dev.pelnevio.player.waitUntil
import dev.pelnevio.stubs.BackendStandIn
import dev.pelnevio.stubs.Broker
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KioskTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    private val backend = BackendStandIn()
    private val video = creative(1, "mp4", "video/mp4")
    private val image = creative(2, "png", "image/png")

    private val db by lazy { database() }
    private val scenarios = mutableListOf<ActivityScenario<KioskActivity>>()

    @After fun stop() {
        scenarios.forEach { it.close() }
        backend.close()
    }

    /**
     * onActivity runs the block on the main thread before it returns, so the lateinit is set by
     * the time it is read.
     */
    private fun kiosk(): KioskActivity {
        lateinit var activity: KioskActivity
        ActivityScenario.launch(KioskActivity::class.java).also(scenarios::add).onActivity { activity = it }
        return activity
    }

    /**
     * The fetch runs first and the download second, so the download pass works from the schedule
     * just stored.
     */
    private fun syncSchedule() {
        runWork(OneTimeWorkRequest.Builder(ScheduleWorker::class.java).build())
        runWork(OneTimeWorkRequest.Builder(DownloadWorker::class.java).build())
    }

    /**
     * This is a prefix match, so /next-ad/ also counts longer paths beneath it.
     */
    private fun calls(path: String) = backend.requests.count { it.path!!.startsWith(path) }

    @Test
    fun anUnprovisionedDeviceIsSentToPairing() {
        // The device is not provisioned, so onCreate alone redirects; no scenario is needed, and
        // the started intent is read from the shadow.
        val activity = Robolectric.buildActivity(KioskActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adsFromNextAdPlayInTurnEachCachedVerifiedAndEndingWithAProofOfPlay() {
        val screen = provision(backend)
        backend.creatives = listOf(video, image)
        kiosk()
        // Waits until plays of both creative 1 and creative 2 are stored with synced == 1; plays
        // of only one creative keep it waiting.
        advanceUntil { runBlocking { db.proofOfPlayDao().getRecent() }.filter { it.synced == 1 }.map { it.creativeId }.toSet() == setOf(1, 2) }

        val cached = runBlocking { db.downloadedAssetDao().getAll() }.associate { it.id to it.hash }
        assertEquals(BackendStandIn.sha256(video.bytes), cached["creative-1"])
        assertEquals(BackendStandIn.sha256(image.bytes), cached["creative-2"])
        // This is a lower bound, so plays that go on while the test checks do not fail it.
        assertTrue(calls("/proof-of-play/") >= 2)
        assertTrue(backend.requests.any { it.path == "/screens/${screen.id}/fallback/" })
    }

    @Test
    fun whenNextAdFailsTheOfflinePlaylistPlaysOnlyItemsInsideTheirWindow() {
        provision(backend)
        // Creative 3's window closed in the past, so it is in the schedule but must never show.
        val expired = BackendStandIn.Creative(3, "ad3.png", "image/png", ByteArray(32) { 3 }, 2, validUntil = "2020-01-01T00:00:00Z")
        backend.creatives = listOf(expired, image)
        syncSchedule()
        // Fifty queued 503s outlast the four next-ad calls waited for below, so every one of them
        // fails and only the offline playlist can supply content.
        backend.failNext("next-ad/", *IntArray(50) { 503 })
        val activity = kiosk()
        val shown = mutableSetOf<String>()
        // Records the media key at each step, so the set holds what was showing at those moments.
        advanceUntil { activity.lastMediaKey?.let(shown::add); calls("/next-ad/") >= 4 }
        assertTrue(shown.toString(), shown.any { it.endsWith("creative-2.png") })
        assertTrue(shown.toString(), shown.none { it.contains("creative-3") })
        advanceUntil { runBlocking { db.proofOfPlayDao().getRecent() }.isNotEmpty() }
        assertEquals(setOf(2), runBlocking { db.proofOfPlayDao().getRecent() }.map { it.creativeId }.toSet())
    }

    @Test
    fun aVideoThatFailedToPlayIsPreparedAgainWhenItPlaysAgain() {
        val broken = java.io.File(app.filesDir, "broken.mp4").apply { writeBytes(ByteArray(2048) { 1 }) }
        var ended = 0
        val engine = PlayerEngine(app) { _, _, _ -> ended++ }
        engine.playVideo("broken", broken.path, null, durationSec = 3600)
        advanceUntil { ended == 1 }
        // Same key and path again; ended reaching 2 shows the engine tried the file again instead
        // of skipping it.
        engine.playVideo("broken", broken.path, null, durationSec = 3600)
        advanceUntil { ended == 2 }
        engine.release()
    }

    @Test
    fun aPlayIsSentAtOnceAndAReusedRequestIdWithOtherFieldsIsMarkedAsAConflict() {
        provision(backend)
        val activity = kiosk()
        val dao = db.proofOfPlayDao()
        runBlocking {
            activity.popRepo.record("r-1", creativeId = 1, loopSlotIndex = 0, playedAtMs = 1_000, durationExpectedS = 10)
            activity.popRepo.record("r-1", creativeId = 2, loopSlotIndex = 1, playedAtMs = 1_000, durationExpectedS = 10)
        }
        // The list is sorted so row order does not matter: reusing the id with other fields adds a
        // second row marked conflict beside the first row's immediate.
        assertEquals(listOf("conflict", "immediate"), runBlocking { dao.getRecent() }.map { it.batchId }.sortedBy { it })
    }

    @Test
    fun aBadRequestShowsTheSlateAndRetries() {
        provision(backend)
        backend.creatives = listOf(image)
        // Only one 400 is queued, so the retried call succeeds and the image can show.
        backend.failNext("next-ad/", 400)
        val activity = kiosk()
        advanceUntil { calls("/next-ad/") >= 1 }
        advanceUntil { activity.currentSurface == KioskActivity.ActiveSurface.SLATE }
        // The retry waits 30 s on a background dispatcher, which runs on real time.
        advanceUntil(timeoutMs = 60_000) { activity.currentSurface == KioskActivity.ActiveSurface.IMAGE }
        // coerceAtMost caps the count at 2, so 5 calls pass as 2 and only fewer than two calls
        // fail.
        assertEquals(2, calls("/next-ad/").coerceAtMost(2))
    }

    @Test
    fun theKioskIgnoresBackAndTouchesAndLeavesOnTheScreenRemovedBroadcast() {
        provision(backend)
        val activity = kiosk()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
        assertFalse(activity.isFinishing)
        app.sendBroadcast(Intent(TelemetryWorker.ACTION_SCREEN_REMOVED).setPackage(app.packageName))
        advanceUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRemovedScreenClearsProvisioningAndReturnsToPairing() {
        val screen = provision(backend)
        backend.removeScreen(screen.id)
        val activity = kiosk()
        advanceUntil { activity.isFinishing }
        assertFalse(app.prefs.isProvisioned)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAlertFromTheBrokerIsShownOverTheContentAndClearedOnDismissal() {
        val screen = provision(backend)
        Broker().start().use {
            val activity = kiosk()
            val webView = activity.webView
            // true means the web view does not load the outside URL itself.
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://example.org/"))
            val publisher = MqttClient("tcp://127.0.0.1:1883", "test-publisher", MemoryPersistence()).apply { connect() }
            // The alert is retained with QoS 1, so the broker still hands it to a subscription
            // made after this publish.
            publisher.publish("screens/${screen.id}/alerts", """{"id":"a-1","severity":"danger","title":"T","message":"M","duration_s":5}""".toByteArray(), 1, true)
            advanceUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("a-1") == true }
            publisher.disconnect()
            assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.showAlert("))
            assertEquals(View.VISIBLE, webView.visibility)

            (shadowOf(webView).getJavascriptInterface("PlayerBridge") as KioskActivity.PlayerWebAppInterface).onAlertDismissed("a-1")
            advanceUntil { shadowOf(webView).lastEvaluatedJavascript == "window.clearAlert()" }
            // The hidden web view is only checked when the kiosk sits on its slate.
            if (activity.currentSurface == KioskActivity.ActiveSurface.SLATE) assertEquals(View.GONE, webView.visibility)
        }
    }

    @Test
    fun outsideItsOperatingHoursNothingPlaysEvenAnAdStillDownloadingAndInsideThemTheAdsPlay() {
        val now = LocalTime.now()
        fun hours(wake: LocalTime, sleep: LocalTime) = """{"wake":"$wake","sleep":"$sleep"}"""
        // Wake two hours ahead and sleep three hours ahead puts now outside the window; at 10:00
        // they are 12:00 and 13:00.
        provision(backend, hours(now.plusHours(2), now.plusHours(3)))
        backend.creatives = listOf(image)
        // A 2 s hold on creative downloads keeps the ad unfinished at the moment the pause is
        // checked.
        backend.creativeDelayMs = 2_000
        // Created only: the sleep check waits on the main looper while next-ad and the download go on.
        val controller = Robolectric.buildActivity(KioskActivity::class.java).create()
        val activity = controller.get()
        waitUntil(idle = false) { calls("/creatives/") >= 1 }
        val paused = KioskActivity::class.java.getDeclaredField("isPausedBySchedule").apply { isAccessible = true }
        // Runs the queued main-looper work, including the sleep check, after the creative request
        // has begun.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(paused.getBoolean(activity))
        waitUntil(idle = false) { activity.currentPlayAd != null }

        // Gives three minutes of uptime in 10 s steps, during which nothing may show, fetch again
        // or be recorded.
        advanceUntil(stepMs = 10_000) { SystemClock.uptimeMillis() > 180_000 }
        // The content frame's first child is the layout root, and none of its children may be
        // visible.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue((0 until content.childCount).none { content.getChildAt(it).visibility == View.VISIBLE })
        assertEquals(null, activity.lastMediaKey)
        assertEquals(1, calls("/next-ad/"))
        assertTrue(runBlocking { db.proofOfPlayDao().getRecent() }.isEmpty())

        backend.creativeDelayMs = 0
        // An hour either side of now puts the current time inside the window; only the stored
        // preference changes, and the activity is not restarted.
        app.prefs.operatingHours = hours(now.minusHours(1), now.plusHours(1))
        advanceUntil { runBlocking { db.proofOfPlayDao().getRecent() }.isNotEmpty() }
        assertFalse(paused.getBoolean(activity))
        // This activity was built directly rather than through kiosk(), so stop() would not
        // destroy it.
        controller.destroy()
    }
}
