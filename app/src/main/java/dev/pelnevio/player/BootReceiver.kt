/*
 * Reacts to a device boot broadcast by enqueuing the schedule, proof-of-play and telemetry workers
 * at once. After five seconds on the main thread it opens either the kiosk screen or the
 * provisioning screen, chosen by a stored provisioned flag. goAsync keeps the broadcast pending
 * across that delay.
 */
package dev.pelnevio.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.feature.player.KioskActivity
import dev.pelnevio.player.feature.proofofplay.PopWorker
import dev.pelnevio.player.feature.scheduler.ScheduleWorker
import dev.pelnevio.player.feature.telemetry.TelemetryWorker

import timber.log.Timber

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val BOOT_LAUNCH_DELAY_MS = 5000L
        private val BOOT_ACTIONS = setOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action has a null or foreign action, so it returns before any
        // work is scheduled.
        if (intent?.action !in BOOT_ACTIONS) return

        val pending = goAsync()
        Timber.i("Boot completed \u2014 scheduling Pelnevio Player launch")

        ScheduleWorker.enqueue(context)
        PopWorker.enqueue(context)
        TelemetryWorker.enqueue(context)

        Handler(Looper.getMainLooper()).postDelayed({
            // finish runs in finally, so the pending broadcast is released even if the launch
            // throws.
            try { launchPlayer(context) } finally { pending.finish() }
        }, BOOT_LAUNCH_DELAY_MS)
    }

    private fun launchPlayer(context: Context) {
        val isProvisioned = SecurePrefs.readIsProvisioned(context)
        // A provisioned device goes straight to KioskActivity; otherwise MainActivity handles
        // setup.
        val launchIntent = if (isProvisioned) {
            Timber.i("Device already provisioned \u2014 launching KioskActivity directly")
            Intent(context, KioskActivity::class.java)
        } else {
            Timber.i("Device not provisioned \u2014 launching MainActivity for provisioning flow")
            Intent(context, MainActivity::class.java)
        }
        // NEW_TASK is required when starting an activity from a receiver's non-Activity context;
        // CLEAR_TOP drops activities above an existing instance of the target.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        try {
            context.startActivity(launchIntent)
            Timber.i("Boot launch intent sent (provisioned=$isProvisioned)")
        } catch (e: Exception) {
            Timber.e(e, "Boot launch blocked \u2014 is the app Device Owner? Without Device Owner, Android 10+ blocks background activity starts.")
        }
    }
}
