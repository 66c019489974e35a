package dev.pelnevio.player.feature.diagnostics

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.FreshWorkManager
import dev.pelnevio.player.advanceUntil
import dev.pelnevio.player.app
import dev.pelnevio.player.creative
import dev.pelnevio.player.database
import dev.pelnevio.player.core.data.db.entity.DownloadedAssetEntity
import dev.pelnevio.player.provision
import dev.pelnevio.player.shows
import dev.pelnevio.stubs.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiagnosticsTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = BackendStandIn()
    private lateinit var scenario: ActivityScenario<DiagnosticsActivity>

    @Before fun open() {
        provision(backend)
        scenario = ActivityScenario.launch(DiagnosticsActivity::class.java)
    }

    @After fun stop() {
        scenario.close()
        backend.close()
    }

    /** What the PIN gate submits; the screen's key handling is not reachable from Robolectric. */
    private fun enterPin(pin: String) {
        scenario.onActivity { ViewModelProvider(it)[DiagnosticsViewModel::class.java].checkPin(pin) }
    }

    private fun unlock() {
        enterPin("1234")
        advanceUntil { compose.shows("SYSTEM STATUS") }
    }

    @Test
    fun aWrongPinStaysLockedAndTheDefaultPinShowsTheStatus() {
        enterPin("9999")
        compose.onNodeWithText("Invalid PIN").assertExists()
        assertFalse(compose.shows("SYSTEM STATUS"))

        unlock()
        advanceUntil { compose.shows(app.prefs.deviceId!!) }
        compose.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()

        compose.onNodeWithText("←").performClick()
        assertTrue(finishing())
    }

    private fun finishing(): Boolean {
        var finishing = false
        advanceUntil { scenario.onActivity { finishing = it.isFinishing }.let { finishing } }
        return finishing
    }

    @Test
    fun clearCacheEmptiesTheAssetCacheAndCheckForUpdatesFetchesTheSchedule() {
        val file = File(app.filesDir, "downloads/creative-9.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        val db = database()
        runBlocking { db.downloadedAssetDao().insertOrReplace(DownloadedAssetEntity("creative-9", "u", file.path, 10, "h", 0)) }
        backend.creatives = listOf(creative(1, "png", "image/png"))
        unlock()

        compose.onNodeWithText("Clear cache").performClick()
        advanceUntil { runBlocking { db.downloadedAssetDao().getCount() } == 0 }
        assertFalse(file.exists())

        compose.onNodeWithText("Check for updates").performClick()
        advanceUntil { File(app.filesDir, "schedule.json").exists() }
        assertTrue(backend.requests.any { it.path!!.endsWith("/schedule/") })
    }

    @Test
    fun resetDisplayClearsProvisioningAndLocksAgain() {
        unlock()
        compose.onNodeWithText("Reset display").performClick()
        advanceUntil { compose.shows("UNLOCK") }
        assertFalse(app.prefs.isProvisioned)
    }

    @Test
    fun exitAppFinishesTheActivity() {
        unlock()
        compose.onNodeWithText("Exit app").performClick()
        assertTrue(finishing())
    }
}
