package dev.pelnevio.player

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.room.Room
import androidx.work.WorkManager
import dev.pelnevio.player.core.data.db.PelnevioDatabase
import androidx.work.impl.WorkManagerImpl
import org.junit.rules.ExternalResource
import timber.log.Timber
import dev.pelnevio.stubs.BackendStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

val app: PelnevioApp get() = ApplicationProvider.getApplicationContext()

/**
 * WorkManager keeps one instance per process, while Robolectric makes a new app for every test:
 * this rule cancels a test's work and drops the instance (and the Timber trees the app planted), so the next test's WorkManager is
 * built from its own app's configuration again.
 */
class FreshWorkManager : ExternalResource() {
    override fun after() {
        Timber.uprootAll()
        WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}

/** Pairs this device at [backend] and stores the session as pairing would; returns its screen. */
fun provision(backend: BackendStandIn, operatingHoursJson: String? = null): BackendStandIn.Screen {
    app.prefs.apiEndpoint = backend.url
    val mac = app.prefs.macAddress ?: "test-device".also { app.prefs.macAddress = it }
    val (screen, token) = backend.pair(mac)
    app.prefs.persistProvisioningSession(screen.deviceId, token, screen.id, screen.accessCode,
        System.currentTimeMillis() + 3_600_000L, operatingHoursJson)
    return screen
}

/** A second handle on the app's Room database file, for reading and seeding rows. */
fun database(): PelnevioDatabase = Room.databaseBuilder(app, PelnevioDatabase::class.java, "pelnevio.db").allowMainThreadQueries().build()

/** A creative whose bytes are a real PNG for images, and filler for anything else. */
fun creative(id: Int, ext: String, mime: String, durationS: Int = 2) =
    BackendStandIn.Creative(id, "ad$id.$ext", mime, if (ext == "png") png(id) else ByteArray(2048) { (it * id).toByte() }, durationS)

private fun png(seed: Int): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, seed) }, "png", it)
}.toByteArray()

/** Whether some node on screen shows [text]. */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Runs the main looper (unless [idle] is false) until [done] holds, or fails after [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 20_000, idle: Boolean = true, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Lets [stepMs] of fake time pass on the main looper at a time until [done] holds. */
fun advanceUntil(stepMs: Long = 500, timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(20)
    }
}

/** Enqueues [request] on the app's WorkManager and waits for it to finish. */
fun runWork(request: OneTimeWorkRequest): WorkInfo {
    val wm = WorkManager.getInstance(app)
    wm.enqueue(request)
    var info: WorkInfo? = null
    waitUntil { wm.getWorkInfoById(request.id).get().also { info = it }?.state?.isFinished == true }
    return info!!
}
