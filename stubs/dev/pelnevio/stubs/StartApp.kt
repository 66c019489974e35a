package dev.pelnevio.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import dev.pelnevio.player.PelnevioApp
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of a run, and no more: starts the backend stand-in and the MQTT broker on this
 * machine, points the app's apiEndpoint setting at the stand-in, gives the device what a real one
 * has (a validated network, a media player that prepares any source), opens the launcher activity
 * the way the launcher would (and each activity the app starts, as the system would) and lets the
 * clock run. Options (system properties):
 *   start.seconds    how long the clock runs before the steps (default 20)
 *   start.claim      true: claims the pairing code shown on screen, as the admin's phone would
 *   start.press      steps taken in turn once the clock has run, comma-separated: the text of a
 *                    button to press, or "keys:" and remote keys to type (digits, OK, DEL)
 *   start.pressSeconds  how long the clock runs after each step (default 5)
 *   start.creatives  a folder whose images and videos the stand-in schedules and hands out
 *   start.audio      the URL the stand-in's schedule names as background audio
 *   start.out        folder for screen.txt and screen.png (default target/start)
 * It prints the text of the screen, again after each step, and saves a screenshot of the window.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<PelnevioApp>()

    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "20").toLong()
        val stepSeconds = System.getProperty("start.pressSeconds", "5").toLong()
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        validateNetwork()
        // A TV has no touch mode, so each window gives its content focus as it opens.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // A device's media player prepares any source it can fetch; Robolectric's knows none.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        BackendStandIn().use { backend ->
            Broker().start().use {
                app.prefs.apiEndpoint = backend.url
                backend.backgroundAudio = System.getProperty("start.audio")?.takeIf { it.isNotBlank() }
                System.getProperty("start.creatives")?.let { dir ->
                    backend.creatives = File(dir).listFiles()!!.filter { it.extension in MIME }.sorted().mapIndexed { i, f ->
                        BackendStandIn.Creative(i + 1, f.name, MIME.getValue(f.extension), f.readBytes(), 10)
                    }
                }
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
                launcher.setClassName(app, app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
                open(launcher)
                runClock(seconds * 1000 / 2)
                if (System.getProperty("start.claim") == "true") {
                    val texts = screenText()
                    val code = texts.indexOf("PAIRING CODE").takeIf { it >= 0 }?.let { texts.getOrNull(it + 1) }
                    println("start: claiming pairing code $code -> ${code?.let(backend::claim) ?: "no code on screen"}")
                }
                runClock(seconds * 1000 / 2)
                printScreen()
                System.getProperty("start.press").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                    if (step.startsWith("keys:")) typeKeys(step.removePrefix("keys:")) else press(step)
                    runClock(stepSeconds * 1000)
                    printScreen()
                }
                File(out, "screen.txt").writeText(screenText().joinToString("\n"))
                front()?.let { screenshot(it, File(out, "screen.png")) }
                opened.forEach { it.first.close() }
            }
        }
    }

    private companion object {
        val MIME = mapOf("png" to "image/png", "jpg" to "image/jpeg", "mp4" to "video/mp4", "webm" to "video/webm")
        val KEYS = mapOf("OK" to Key.DirectionCenter, "DEL" to Key.Backspace) + (0..9).associate { "$it" to Key(KeyEvent.KEYCODE_0 + it) }
    }

    /** A device on a working network has it validated; Robolectric's default network is not. */
    private fun validateNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Every activity opened, with the instance the system made (none when it closed at once). */
    private val opened = mutableListOf<Pair<ActivityScenario<Activity>, Activity?>>()

    private fun open(intent: Intent) {
        println("start: opening ${intent.component?.className}")
        // A new task cleared of the others closes them, as the system would.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) opened.forEach { it.first.close() }
        val scenario = ActivityScenario.launch<Activity>(intent)
        var activity: Activity? = null
        if (scenario.state != Lifecycle.State.DESTROYED) scenario.onActivity { activity = it }
        opened += scenario to activity
    }

    /** The activity in front: the last one opened that is still open. */
    private fun front(): Activity? = opened.lastOrNull { (_, a) -> a != null && !a.isFinishing && !a.isDestroyed }?.second

    /** Runs the clock, Compose's frames with it, opening each activity the app starts. */
    private fun runClock(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.mainClock.advanceTimeBy(250)
            Thread.sleep(100) // lets the real network calls and threads keep pace with the clock
            left -= 250
            while (true) open(shadowOf(app).nextStartedActivity ?: break)
        }
    }

    /** Nodes of the front window only: the windows behind it still hold their own. */
    private fun inFront(): SemanticsMatcher {
        val root = front()?.window?.decorView?.let(::composeRoot)
        return SemanticsMatcher("in the front window") { it.root === root }
    }

    /** Presses a button, scrolling to it first only where it sits in a scrolling layout. */
    private fun press(label: String) {
        println("start: pressing \"$label\"")
        val button = compose.onNode(hasText(label) and inFront())
        val scrolls = generateSequence(button.fetchSemanticsNode().parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config }
        if (scrolls) button.performScrollTo()
        button.performClick()
    }

    /** Types remote keys (digits, OK, DEL) where focus is. */
    @OptIn(ExperimentalTestApi::class)
    private fun typeKeys(keys: String) {
        println("start: typing $keys")
        val names = keys.trim().split(Regex("\\s+")).flatMap { if (it.all(Char::isDigit)) it.map(Char::toString) else listOf(it) }
        compose.onNode(isFocused() and inFront()).performKeyInput { names.forEach { pressKey(KEYS.getValue(it.uppercase())) } }
    }

    private fun composeRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun printScreen() {
        println("start: screen of ${front()?.javaClass?.simpleName}:\n" + screenText().joinToString("\n") { "  | $it" })
    }

    /**
     * Text of the front window: Compose semantics when it shows Compose, else its TextViews. A
     * WebView's content is not drawn here: its page and the last script it ran stand for it.
     */
    private fun screenText(): List<String> {
        val views = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) views += v.text.toString()
            else if (v is WebView) views += "[WebView ${v.url}, last script: ${shadowOf(v).lastEvaluatedJavascript}]"
            else if (v !is ViewGroup) views += "[${v.javaClass.simpleName}]"
            if (v is ViewGroup && v !is WebView) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        val decor = front()?.window?.decorView ?: return emptyList()
        walk(decor)
        return composeRoot(decor)?.let { collect(it.semanticsOwner.unmergedRootSemanticsNode) } ?: views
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
