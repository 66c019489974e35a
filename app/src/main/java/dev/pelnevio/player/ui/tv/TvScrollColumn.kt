/*
 * Scrolls a TV column by a fixed pixel step on D-pad and page keys. One remembered key handler
 * reads the column's scroll state, starts an animated scroll in a composition-bound coroutine
 * scope, and consumes the event. The column's modifiers attach that handler and the same scroll
 * state, so both act on one position.
 */
package dev.pelnevio.player.ui.tv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/**
 * D-pad-scrollable vertical container for TV screens.
 *
 * The column itself is `focusable()` and intercepts key-down events via
 * `onPreviewKeyEvent`, driving its own scroll state on DPAD_DOWN / PAGE_DOWN
 * and DPAD_UP / PAGE_UP before any child sees the event.
 *
 * @param scrollStepPx How many pixels each key press advances the scroll.
 */
@Composable
fun TvScrollColumn(
    modifier: Modifier = Modifier,
    scrollStepPx: Float = 96f,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Keyed on scope, state and step, so a new scrollStepPx produces a fresh handler rather than
    // keeping the old captured value.
    val onKeyEvent: (KeyEvent) -> Boolean = remember(scope, scrollState, scrollStepPx) {
        { keyEvent: KeyEvent ->
            val native = keyEvent.nativeKeyEvent
            // Only key-down moves the column; key-up and other event types return false and pass
            // through.
            if (keyEvent.type != KeyEventType.KeyDown) {
                false
            } else when (native.keyCode) {
                NativeKeyEvent.KEYCODE_DPAD_DOWN,
                NativeKeyEvent.KEYCODE_PAGE_DOWN,
                -> {
                    scope.launch {
                        // Reads the current value when the coroutine starts, so a press during an
                        // animation steps from the mid-animation position, e.g. 40 + 96 = 136.
                        val next = (scrollState.value + scrollStepPx).toInt()
                        scrollState.animateScrollTo(next)
                    }
                    // Returning true consumes the event, so children never receive it.
                    true
                }
                NativeKeyEvent.KEYCODE_DPAD_UP,
                NativeKeyEvent.KEYCODE_PAGE_UP,
                -> {
                    scope.launch {
                        // Clamped at zero: from 40 with the default step, 40 - 96 = -56 becomes 0.
                        val next = (scrollState.value - scrollStepPx)
                            .coerceAtLeast(0f).toInt()
                        scrollState.animateScrollTo(next)
                    }
                    true
                }
                else -> false
            }
        }
    }
    // Focusable lets the column itself hold focus so its preview handler receives keys.
    Column(
        modifier = modifier
            .focusable()
            .onPreviewKeyEvent(onKeyEvent)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
