/*
 * Starts the diagnostics activity with an explicit intent from the given context.
 */
package dev.pelnevio.player.core.tv

import android.content.Context
import android.content.Intent
import dev.pelnevio.player.feature.diagnostics.DiagnosticsActivity

object TvNavigation {
    fun openDiagnostics(context: Context) {
        context.startActivity(Intent(context, DiagnosticsActivity::class.java))
    }
}
