/*
 * Makes a full-screen activity a kiosk through four opt-in hooks: back blocking and lock task are
 * set up once in onCreate, immersive mode is reapplied on each resume, and touch swallowing is
 * checked for each event.
 */
package dev.pelnevio.player.core.tv

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Base of full-screen TV activities; each hook is off unless a subclass turns it on. */
abstract class TvKioskActivity : ComponentActivity() {
    open fun enableLockTaskOnCreate(): Boolean = false
    open fun blockSystemBack(): Boolean = false
    open fun enableImmersiveFullscreen(): Boolean = false
    open fun consumeAllTouchEvents(): Boolean = false

    /** Called at the end of every onResume. */
    open fun onTvResume() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (blockSystemBack()) {
            // Tied to this activity's lifecycle; the empty handler swallows every system back
            // press while registered.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {}
            })
        }
        // Does nothing unless device policy permits lock task for this package.
        if (enableLockTaskOnCreate()) LockTaskHelper.enter(this)
    }

    override fun onResume() {
        super.onResume()
        if (enableImmersiveFullscreen()) {
            // Reapplied on every resume because the bars may come back while the activity is away;
            // a swipe shows them only for a moment.
            WindowCompat.getInsetsController(window, window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        onTvResume()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        consumeAllTouchEvents() || super.dispatchTouchEvent(ev)
}
