/*
 * Hosts the diagnostics screen and supplies its two exits.
 */
package dev.pelnevio.player.feature.diagnostics

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint
import dev.pelnevio.player.core.tv.LockTaskHelper
import dev.pelnevio.player.ui.theme.PelnevioTheme

@AndroidEntryPoint(ComponentActivity::class)
class DiagnosticsActivity : Hilt_DiagnosticsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PelnevioTheme {
                // Back finishes only this activity; exit first leaves lock task mode when the task
                // is locked or pinned, then finishes this activity and those below it with the
                // same affinity.
                DiagnosticsScreen(
                    onBack = { finish() },
                    onExitApp = {
                        LockTaskHelper.exit(this)
                        finishAffinity()
                    },
                )
            }
        }
    }
}
