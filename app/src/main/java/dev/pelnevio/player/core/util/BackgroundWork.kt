package dev.pelnevio.player.core.util

import android.content.Context
import dev.pelnevio.player.feature.proofofplay.PopWorker
import dev.pelnevio.player.feature.scheduler.ScheduleWorker
import dev.pelnevio.player.feature.telemetry.TelemetryWorker

object BackgroundWork {
    /** The app's periodic work; each is unique work kept when already scheduled. */
    fun enqueueAll(context: Context) {
        ScheduleWorker.enqueue(context)
        PopWorker.enqueue(context)
        TelemetryWorker.enqueue(context)
    }
}
