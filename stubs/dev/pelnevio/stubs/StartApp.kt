package dev.pelnevio.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.pelnevio.player.PelnevioApp
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a run, and no more: starts the backend stand-in and the MQTT broker on this
 * machine, points the app's apiEndpoint setting at the stand-in, opens the launcher activity the
 * way the launcher would and lets the clock run. Options (system properties):
 *   start.seconds  how long the clock runs (default 20)
 *   start.claim    true: claims the pairing code shown on screen, as the admin's phone would
 *   start.press    text of a button to press once the clock has run
 *   start.creatives  a folder whose images and videos the stand-in schedules and hands out
 *   start.out      folder for screen.txt and screen.png (default target/start)
 * It prints the text of the screen and saves a screenshot of the window.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<PelnevioApp>()
        val seconds = System.getProperty("start.seconds", "20").toLong()
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        BackendStandIn().use { backend ->
            Broker().start().use {
                app.prefs.apiEndpoint = backend.url
                System.getProperty("start.creatives")?.let { dir ->
                    backend.creatives = File(dir).listFiles()!!.filter { it.extension in MIME }.sorted().mapIndexed { i, f ->
                        BackendStandIn.Creative(i + 1, f.name, MIME.getValue(f.extension), f.readBytes(), 10)
                    }
                }
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
                launcher.setClassName(app, app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
                ActivityScenario.launch<Activity>(launcher).use { scenario ->
                    scenario.onActivity { front = it }
                    runClock(seconds * 1000 / 2)
                    if (System.getProperty("start.claim") == "true") {
                        val texts = screenText()
                        val code = texts.getOrNull(texts.indexOf("PAIRING CODE") + 1)
                        println("start: claiming pairing code $code -> ${code?.let(backend::claim)}")
                    }
                    runClock(seconds * 1000 / 2)
                    System.getProperty("start.press")?.takeIf { it.isNotBlank() }?.let { label ->
                        println("start: pressing \"$label\"")
                        compose.onNodeWithText(label).performScrollTo().performClick()
                        runClock(5_000)
                    }
                    val text = screenText()
                    val activity = resumed()
                    File(out, "screen.txt").writeText(text.joinToString("\n"))
                    println("start: screen of ${activity?.javaClass?.simpleName}:\n" + text.joinToString("\n") { "  | $it" })
                    activity?.let { screenshot(it, File(out, "screen.png")) }
                    launched.forEach { it.close() }
                }
            }
        }
    }

    private companion object {
        val MIME = mapOf("png" to "image/png", "jpg" to "image/jpeg", "mp4" to "video/mp4", "webm" to "video/webm")
    }

    private val launched = mutableListOf<ActivityScenario<Activity>>()

    /** Runs the clock, opening each activity the app starts as the system would. */
    private fun runClock(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(100) // lets the real network calls and threads keep pace with the clock
            left -= 250
            val app = ApplicationProvider.getApplicationContext<PelnevioApp>()
            val next = resumed()?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(app).nextStartedActivity
            if (next != null) {
                println("start: opening ${next.component?.className}")
                launched += ActivityScenario.launch<Activity>(next).also { it.onActivity { a -> front = a } }
            }
        }
    }

    /** The activity in front: the one the system opened last. */
    private var front: Activity? = null

    private fun resumed(): Activity? = front

    /** Text of the resumed window: Compose semantics when it shows Compose, else its TextViews. */
    private fun screenText(): List<String> {
        val views = mutableListOf<String>()
        var composed: RootForTest? = null
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is RootForTest) composed = v
            if (v is TextView && v.text.isNotBlank()) views += v.text.toString()
            else if (v !is ViewGroup) views += "[${v.javaClass.simpleName}]"
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        resumed()?.window?.decorView?.let(::walk)
        return composed?.let { collect(it.semanticsOwner.unmergedRootSemanticsNode) } ?: views
    }

    private fun collect(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { collect(it) }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
