/*
 * Tests the boot receiver and token handling against a local test backend. Boot actions enqueue
 * the periodic work and open pairing or the kiosk depending on provisioning, and an unrelated
 * action does nothing. A token near expiry is refreshed before a schedule call, and a refused
 * refresh falls back to the screen id and access code. SecurePrefs stores and clears the session.
 */
package dev.pelnevio.player

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.feature.player.KioskActivity
import dev.pelnevio.player.feature.scheduler.ScheduleWorker
import dev.pelnevio.stubs.BackendStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class BootAndAuthTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    private val backend = BackendStandIn()

    @After fun stop() = backend.close()

    /**
     * Broadcasts the action, runs the main looper and returns the first activity started, looking
     * again after 5 seconds of looper time for one started later, or null; each read consumes the
     * started intent.
     */
    private fun boot(action: String): Intent? {
        app.sendBroadcast(Intent(action))
        ShadowLooper.idleMainLooper()
        val before = shadowOf(app).nextStartedActivity
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        return before ?: shadowOf(app).nextStartedActivity
    }

    /**
     * Counts the unfinished work under each unique name in this order, so one pending run of each
     * reads [1, 1, 1].
     */
    private fun periodicWork() = listOf("schedule_sync", "pop_sync", "telemetry")
        .map { name -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().count { !it.state.isFinished } }

    @Test
    fun bootEnqueuesThePeriodicWorkAndOpensPairingWhenUnprovisioned() {
        val started = boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf(1, 1, 1), periodicWork())
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun quickBootOpensTheKioskWhenProvisioned() {
        provision(backend)
        // The quick boot action is handled as well; with a session stored it opens the kiosk.
        val started = boot("android.intent.action.QUICKBOOT_POWERON")
        assertEquals(KioskActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun anotherActionDoesNothing() {
        assertNull(boot(Intent.ACTION_SCREEN_ON))
        assertEquals(listOf(0, 0, 0), periodicWork())
    }

    @Test
    fun aTokenNearExpiryIsRefreshedBeforeTheCallAndSentAsBearer() {
        provision(backend)
        val old = app.prefs.accessToken
        // Moves expiry from the hour that provision sets to one minute ahead, which must count as
        // near expiry.
        app.prefs.tokenExpiresAt = System.currentTimeMillis() + 60_000
        runWork(OneTimeWorkRequest.Builder(ScheduleWorker::class.java).build())

        val refresh = backend.requests.first { it.path == "/player/token/refresh/" }
        // The refresh is authorized with the old token, and the schedule call that follows with
        // the new one.
        assertEquals("Bearer $old", refresh.getHeader("Authorization"))
        val schedule = backend.requests.first { it.path!!.endsWith("/schedule/") }
        assertEquals("Bearer ${app.prefs.accessToken}", schedule.getHeader("Authorization"))
        assertTrue(old != app.prefs.accessToken)
    }

    @Test
    fun aRefusedRefreshFallsBackToTheStoredScreenIdAndAccessCode() {
        val screen = provision(backend)
        // The test backend does not know this token, so the refresh is refused.
        app.prefs.accessToken = "unknown-token"
        app.prefs.tokenExpiresAt = System.currentTimeMillis() + 60_000
        runWork(OneTimeWorkRequest.Builder(ScheduleWorker::class.java).build())

        // The JSON body must be compact: a space after the colon would fail the screen_id check.
        val fallback = backend.requests.first { it.path == "/player/token/" }.body.readUtf8()
        assertTrue(fallback, fallback.contains("\"screen_id\":${screen.id}") && fallback.contains(screen.accessCode))
        assertTrue(backend.requests.any { it.path!!.endsWith("/schedule/") && it.getHeader("Authorization") == "Bearer ${app.prefs.accessToken}" })
    }

    @Test
    fun securePrefsKeepsAndClearsTheSessionAndTheStaticReaderAgrees() {
        // A second SecurePrefs on the same app; the app's own instance reading "code" below shows
        // that both share storage.
        val prefs = SecurePrefs(app)
        assertFalse(SecurePrefs.readIsProvisioned(app))
        prefs.persistProvisioningSession("device-1", "token", 7, "code", 42L, """{"wake":"08:00","sleep":"22:00"}""")
        assertTrue(prefs.isProvisioned && SecurePrefs.readIsProvisioned(app))
        assertEquals("code", app.prefs.accessCode)
        // A null access code is stored as null, while a null operating hours value leaves the
        // earlier one in place.
        prefs.persistProvisioningSession("device-1", "token", 7, null, 42L, null)
        assertNull(prefs.accessCode)
        assertEquals("""{"wake":"08:00","sleep":"22:00"}""", prefs.operatingHours)
        prefs.clearProvisioning()
        assertFalse(prefs.isProvisioned || SecurePrefs.readIsProvisioned(app))
        // The tech PIN survives clearing and stays 1234, the PIN the diagnostics test types.
        assertEquals("1234", prefs.techPin)
    }
}
