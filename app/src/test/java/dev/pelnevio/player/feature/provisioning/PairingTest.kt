/*
 * Runs MainActivity's Compose pairing screen against BackendStandIn, which issues pairing codes,
 * lets the test claim one and logs every request. Before each test the stored API endpoint is
 * pointed at that backend. The tests then read the shown code through shownCode, claim it, and
 * check what app.prefs saved and which endpoints were called.
 */
package dev.pelnevio.player.feature.provisioning

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.pelnevio.player.FreshWorkManager
import dev.pelnevio.player.MainActivity
import dev.pelnevio.player.advanceUntil
import dev.pelnevio.player.app
import dev.pelnevio.player.shows
import dev.pelnevio.player.feature.diagnostics.DiagnosticsActivity
import dev.pelnevio.player.feature.player.KioskActivity
import dev.pelnevio.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PairingTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = BackendStandIn()

    @Before fun pointAppAtStandIn() { app.prefs.apiEndpoint = backend.url }
    @After fun stop() = backend.close()

    /**
     * Polls until the backend has issued a code for the stored MAC and the screen shows it; the ?.
     * chain keeps waiting while no MAC is stored yet.
     */
    private fun shownCode(): String {
        var code: String? = null
        advanceUntil { app.prefs.macAddress?.let(backend::codeFor)?.also { code = it } != null && compose.shows(code!!) }
        return code!!
    }

    @Test
    fun showsTheCodeAndPairsOnceClaimedExchangingTheAccessCodeForAToken() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val code = shownCode()
        // Dropping to STARTED and resuming again must keep the same code on screen with only one
        // refresh call, as the next two checks require.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals(code, shownCode())
        assertEquals(1, backend.requests.count { it.path == "/pairing/refresh/" })
        compose.onNodeWithText("ID: ${app.prefs.macAddress}").assertExists()
        compose.onNodeWithContentDescription("Pairing QR code").assertExists()
        backend.claim(code)
        advanceUntil { compose.shows("Paired successfully!") }

        // Expected values come from the backend's record for this MAC and are compared field by
        // field with what prefs stored.
        val screen = backend.screenFor(app.prefs.macAddress!!)!!
        assertTrue(app.prefs.isProvisioned)
        assertEquals(screen.id, app.prefs.screenId)
        assertEquals(screen.deviceId, app.prefs.deviceId)
        assertEquals(screen.accessCode, app.prefs.accessCode)
        assertTrue(backend.requests.any { it.path == "/player/token/" })
        // The announce log must pair the claimed code with this device's MAC.
        assertTrue(backend.announces.any { it["pairing_code"] == code && it["mac_address"] == app.prefs.macAddress })
    }

    @Test
    fun aTokenInTheStatusIsStoredWithoutAnExchange() {
        // The status answer then carries the token itself, so no /player/token/ call may follow.
        backend.statusCarriesToken = true
        ActivityScenario.launch(MainActivity::class.java)
        backend.claim(shownCode())
        advanceUntil { compose.shows("Paired successfully!") }
        assertNotNull(app.prefs.accessToken)
        assertTrue(backend.requests.none { it.path == "/player/token/" })
    }

    @Test
    fun aRefusedRefreshShowsPairingFailedWithItsError() {
        // A single 503 on the refresh is enough to bring up the failure screen.
        backend.failNext("pairing/refresh/", 503)
        ActivityScenario.launch(MainActivity::class.java)
        advanceUntil { compose.shows("Pairing failed") }
        compose.onNodeWithText("Failed to get pairing code").assertExists()
    }

    @Test
    fun anAlreadyProvisionedDeviceIsVerifiedByATokenRefresh() {
        ActivityScenario.launch(MainActivity::class.java)
        backend.claim(shownCode())
        advanceUntil { compose.shows("Paired successfully!") }
        // Counted before the relaunch, so the later check proves the second launch made a token
        // call of its own.
        val before = backend.requests.count { it.path == "/player/token/" }

        ActivityScenario.launch(MainActivity::class.java)
        advanceUntil { compose.shows("Already provisioned: ${app.prefs.deviceId}") }
        assertTrue(backend.requests.count { it.path == "/player/token/" } > before)
    }

    @Test
    fun theKioskAndDiagnosticsButtonsOpenTheirActivities() {
        lateinit var main: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { main = it }
        shownCode()
        compose.onNodeWithText("Open kiosk").performScrollTo().performClick()
        assertEquals(KioskActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        compose.onNodeWithText("Diagnostics").performScrollTo().performClick()
        assertEquals(DiagnosticsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
