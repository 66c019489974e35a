/*
 * Drives the diagnostics activity through remote keys and clicks on a provisioned device: the PIN
 * gate, the status view, clearing the cache, fetching the schedule, resetting the display and
 * exiting the app.
 */
package dev.pelnevio.player.feature.diagnostics

import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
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
    /**
     * An empty compose rule launches nothing; it finds the content of the activity that the
     * scenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = BackendStandIn()
    private lateinit var scenario: ActivityScenario<DiagnosticsActivity>

    @Before fun open() {
        // Provisioned first, so the unlocked screen has a device id to show.
        provision(backend)
        // A TV has no touch mode, so the gate's UNLOCK button takes focus as the window opens.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        scenario = ActivityScenario.launch(DiagnosticsActivity::class.java)
    }

    @After fun stop() {
        scenario.close()
        backend.close()
    }

    /** Types [pin] on the remote after [deleteFirst] DEL presses, then OK, where focus is. */
    @OptIn(ExperimentalTestApi::class)
    private fun enterPin(pin: String, deleteFirst: Int = 0) = compose.onNode(isFocused()).performKeyInput {
        // Backspace presses clear digits left in the field by an earlier try.
        repeat(deleteFirst) { pressKey(Key.Backspace) }
        // KEYCODE_0 to KEYCODE_9 are consecutive, so digit 4 gives KEYCODE_0 + 4, which is
        // KEYCODE_4.
        pin.forEach { pressKey(Key(KeyEvent.KEYCODE_0 + it.digitToInt())) }
        pressKey(Key.DirectionCenter)
    }

    private fun unlock(deleteFirst: Int = 0) {
        enterPin("1234", deleteFirst)
        advanceUntil { compose.shows("SYSTEM STATUS") }
    }

    @Test
    fun aWrongPinStaysLockedAndTheDefaultPinShowsTheStatus() {
        enterPin("9999")
        compose.onNodeWithText("Invalid PIN").assertExists()
        assertFalse(compose.shows("SYSTEM STATUS"))

        // The four deletes erase 9999 before 1234 goes in.
        unlock(deleteFirst = 4)
        // Waited for rather than asserted at once, since it may show later than the header.
        advanceUntil { compose.shows(app.prefs.deviceId!!) }
        compose.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()

        compose.onNodeWithText("←").performClick()
        assertTrue(finishing())
    }

    /**
     * Returns only once isFinishing reads true on the activity's thread; otherwise advanceUntil
     * fails with a timeout.
     */
    private fun finishing(): Boolean {
        var finishing = false
        advanceUntil { scenario.onActivity { finishing = it.isFinishing }.let { finishing } }
        return finishing
    }

    @Test
    fun clearCacheEmptiesTheAssetCacheAndCheckForUpdatesFetchesTheSchedule() {
        // Seeds one cached creative, as a file plus its row, named creative-9 the way
        // AssetIdResolver names creative 9.
        val file = File(app.filesDir, "downloads/creative-9.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        val db = database()
        runBlocking { db.downloadedAssetDao().insertOrReplace(DownloadedAssetEntity("creative-9", "u", file.path, 10, "h", 0)) }
        backend.creatives = listOf(creative(1, "png", "image/png"))
        unlock()

        compose.onNodeWithText("Clear cache").performClick()
        // Polls the row count from the test thread, which the handle's main-thread queries allow.
        advanceUntil { runBlocking { db.downloadedAssetDao().getCount() } == 0 }
        assertFalse(file.exists())

        val fetches = { backend.requests.count { it.path!!.endsWith("/schedule/") } }
        // A baseline, since a schedule fetch may already have happened; only a new one counts.
        val before = fetches()
        compose.onNodeWithText("Check for updates").performClick()
        advanceUntil { fetches() > before }
        // The fetched schedule must also be written to schedule.json in the files directory.
        advanceUntil { File(app.filesDir, "schedule.json").exists() }
    }

    @Test
    fun resetDisplayClearsProvisioningAndLocksAgain() {
        unlock()
        compose.onNodeWithText("Reset display").performClick()
        advanceUntil { compose.shows("UNLOCK") }
        // Back at the UNLOCK gate, with the stored session cleared.
        assertFalse(app.prefs.isProvisioned)
    }

    @Test
    fun exitAppFinishesTheActivity() {
        unlock()
        // Exit app must finish the activity; outside lock task the helper's exit does nothing
        // first.
        compose.onNodeWithText("Exit app").performClick()
        assertTrue(finishing())
    }
}
