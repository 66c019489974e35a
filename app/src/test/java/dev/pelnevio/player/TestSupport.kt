package dev.pelnevio.player

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.robolectric.Shadows.shadowOf

val app: PelnevioApp get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds, or fails after [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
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
