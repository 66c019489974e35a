/*
 * Collects errors from Timber: only ERROR and ASSERT reach log, and each adds one message line,
 * plus one stack trace when a throwable comes with it, to capped queues that are read and cleared
 * under the instance lock.
 */
package dev.pelnevio.player.core.util

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * Timber tree that keeps the recent errors, and the stack traces of those logged with a
 * throwable, until a heartbeat has delivered them.
 */
@Singleton
class ErrorTracker @Inject constructor() : Timber.Tree() {
    private val errors = ArrayDeque<String>()
    private val crashLogs = ArrayDeque<String>()

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.ERROR

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        synchronized(this) {
            // Only the first line is kept, so a multi-line message takes one entry.
            errors.addLast(message.lineSequence().first())
            // The oldest entry is dropped once the cap is passed: the 51st error evicts the first.
            if (errors.size > MAX_ERRORS) errors.removeFirst()
            if (t != null) {
                // Falls back to toString when the trace text is blank.
                crashLogs.addLast(Log.getStackTraceString(t).ifBlank { t.toString() })
                if (crashLogs.size > MAX_CRASH_LOGS) crashLogs.removeFirst()
            }
        }
    }

    fun getErrors(): List<String> = synchronized(this) { errors.toList() }

    fun getCrashLogs(): List<String> = synchronized(this) { crashLogs.toList() }

    fun clearLogs() = synchronized(this) {
        errors.clear()
        crashLogs.clear()
    }

    private companion object {
        const val MAX_ERRORS = 50
        const val MAX_CRASH_LOGS = 10
    }
}
