/*
 * Sets up process-wide state at app start: it plants the logging trees, applies kiosk policy when
 * the app is owner and stores a fresh random session ID each launch. It also gives WorkManager a
 * configuration built on the Hilt worker factory, so workers can receive injected dependencies.
 * The injected fields are filled during super.onCreate, which is why that call comes first.
 */
package dev.pelnevio.player

import android.app.Application

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration

import dagger.hilt.android.HiltAndroidApp

import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.tv.KioskPolicyManager
import dev.pelnevio.player.core.util.ErrorTracker

import java.util.UUID

import javax.inject.Inject

import timber.log.Timber

@HiltAndroidApp(Application::class)
class PelnevioApp : Hilt_PelnevioApp(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var errorTracker: ErrorTracker
    @Inject lateinit var prefs: SecurePrefs

    /**
     * A new Configuration is built on each read, and messages below INFO level are dropped.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()

    override fun onCreate() {
        super.onCreate()

        // Always plant ErrorTracker, also in release builds
        Timber.plant(errorTracker)
        if (BuildConfig.DEBUG) Timber.plant(Timber.DebugTree())

        // This runs after the trees are planted, so any Timber output it produces is captured.
        KioskPolicyManager.applyIfOwner(this)

        // Fresh session ID for this app launch
        prefs.sessionId = UUID.randomUUID().toString()

        val isTv = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
        // The session ID is read back from prefs, so the log shows the stored value.
        Timber.i("PelnevioApp created — version ${BuildConfig.VERSION_NAME}, leanbackTv=$isTv, sessionId=${prefs.sessionId}")
    }
}
