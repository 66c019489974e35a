/*
 * Plays a provisioned screen's ads full screen and keeps the screen in step with the backend.
 * onCreate stacks two video TextureViews, an image view, a WebView overlay, a slate and a snapshot
 * overlay, then gives the two video surfaces to a PlayerEngine and starts loops for operating
 * hours, pairing checks, heartbeats and MQTT alerts. Playback is a chain: fetchAndPlayNextAd asks
 * the server for the next ad, preparePlayback caches it, and playMedia shows it. The engine's
 * completion callback then records proof of play and calls playNext, which uses a prefetched ad if
 * one is ready or fetches again. A failed request falls back to rotating the local schedule's
 * playlist, while a 400 or a missing screen id shows the slate and retries after 30 seconds. Sleep
 * mode sets isPausedBySchedule, which every playback path checks before putting an item on screen.
 */
package dev.pelnevio.player.feature.player

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import dagger.hilt.android.AndroidEntryPoint
import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.MainActivity
import dev.pelnevio.player.R
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.network.model.NextAdResponse
import dev.pelnevio.player.core.network.model.OperatingHours
import dev.pelnevio.player.core.network.model.SlotNextAd
import dev.pelnevio.player.core.tv.LockTaskHelper
import dev.pelnevio.player.core.tv.TvKioskActivity
import dev.pelnevio.player.core.util.AssetIdResolver
import dev.pelnevio.player.core.util.BackgroundWork
import dev.pelnevio.player.feature.downloader.DownloadRepository
import dev.pelnevio.player.feature.downloader.DownloadWorker
import dev.pelnevio.player.feature.proofofplay.PopRepository
import dev.pelnevio.player.feature.provisioning.ProvisioningRepository
import dev.pelnevio.player.feature.scheduler.ScheduleRepository
import dev.pelnevio.player.feature.telemetry.HeartbeatResult
import dev.pelnevio.player.feature.telemetry.MqttService
import dev.pelnevio.player.feature.telemetry.TelemetryRepository
import dev.pelnevio.player.feature.telemetry.TelemetryWorker
import java.io.File
import java.time.LocalTime
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Fullscreen kiosk mode activity with crossfade transitions.
 */
@AndroidEntryPoint(TvKioskActivity::class)
class KioskActivity : Hilt_KioskActivity() {

    /**
     * All four base-class switches answer true for this activity; redirectToProvisioning calls
     * LockTaskHelper.exit before it leaves.
     */
    override fun enableLockTaskOnCreate(): Boolean = true
    override fun blockSystemBack(): Boolean = true
    override fun enableImmersiveFullscreen(): Boolean = true
    override fun consumeAllTouchEvents(): Boolean = true

    /**
     * Hilt fills these during super.onCreate, so no code may read them before that call.
     */
    @Inject lateinit var scheduleRepo: ScheduleRepository
    @Inject lateinit var downloadRepo: DownloadRepository
    @Inject lateinit var popRepo: PopRepository
    @Inject lateinit var prefs: SecurePrefs
    @Inject lateinit var provisioningRepo: ProvisioningRepository
    @Inject lateinit var moshi: Moshi
    @Inject lateinit var telemetryRepo: TelemetryRepository
    @Inject lateinit var mqttService: MqttService

    companion object {
        /**
         * Length of the video-to-video dissolve in milliseconds. scheduleCrossfadeAttempt starts
         * it this long before the current item ends: for a 15 s item the dissolve begins at 14 400
         * ms.
         */
        internal const val CROSSFADE_MS = 600L
    }

    /**
     * Built in onCreate only after the views exist. It is nullable because the unprovisioned early
     * return never creates it, and onDestroy still runs in that case.
     */
    internal var playerEngine: PlayerEngine? = null
    /**
     * These are the ad and request id of the item on screen, which the engine's completion
     * callback passes to proof of play. The offline path sets the ad to null and uses a fresh
     * random id.
     */
    internal var currentPlayAd: NextAdResponse? = null
    internal var currentPlayRequestId: String? = null
    /**
     * Rotation position in playlist for offline play. loadAndPlay resets it to 0, and each step
     * wraps it modulo playlist.size.
     */
    internal var currentIndex = 0

    /**
     * Each timer or loop keeps its Job so that it can be cancelled before a restart, in sleep mode
     * and in onDestroy.
     */
    private var playbackJob: Job? = null
    internal var prefetchJob: Job? = null
    private var crossfadeJob: Job? = null
    private var operatingHoursJob: Job? = null
    private var provisioningCheckJob: Job? = null
    private var heartbeatJob: Job? = null

    /**
     * Offline rotation built by loadAndPlay from the locally stored schedule; it is empty when
     * there is no schedule.
     */
    internal var playlist: List<PlaylistItem> = emptyList()
    /**
     * Next online item, prepared ahead by prefetchNextAd. playNext consumes and clears it, and
     * attemptCrossfade needs it to dissolve into the next video.
     */
    internal var prefetchedPlayback: PreparedPlayback? = null
    /**
     * Set once the first redirect starts, so the receiver, heartbeat and checks together start
     * MainActivity at most one time.
     */
    private var isRedirectingToProvisioning = false

    /**
     * Sleep flag for operating hours; the fetch, prefetch and show steps return early while it is
     * true.
     */
    private var isPausedBySchedule = false
    /**
     * mediaKey of the item last put on screen. When it matches, playMedia replays in place instead
     * of swapping views; the slate path sets it to null so the next item never counts as the same.
     */
    internal var lastMediaKey: String? = null
    /**
     * True from startCrossfade until attemptCrossfadeCommit commits.
     */
    internal var crossfadeInFlight = false
    /**
     * Starts as SLATE to match the views that are visible at creation; showOnly is the only method
     * that changes it.
     */
    internal var currentSurface: ActiveSurface = ActiveSurface.SLATE

    /**
     * Built in onCreate. onTvResume, injectAlert, clearAlert and onDestroy check isInitialized
     * because the unprovisioned early return never creates them.
     */
    private lateinit var container: FrameLayout
    private lateinit var videoSurfaceA: TextureView
    private lateinit var videoSurfaceB: TextureView
    private lateinit var imageView: ImageView
    internal lateinit var webView: WebView
    private lateinit var slateView: ImageView
    private lateinit var slateText: TextView
    private lateinit var transitionOverlay: ImageView

    /**
     * Returns a new LayoutParams on each call, because an instance is attached to the view it is
     * added with.
     */
    private fun matchParent() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("KioskActivity onCreate started")

        // Without provisioning the activity leaves at once for MainActivity in a cleared task,
        // before any view, engine or loop exists.
        if (!prefs.isProvisioned) {
            Timber.w("Device not provisioned — cannot enter kiosk mode, redirecting to MainActivity")
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        BackgroundWork.enqueueAll(this)

        // Focus is taken so that key events reach this activity; onTvResume requests focus again
        // on each resume.
        container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        videoSurfaceA = TextureView(this).apply {
            visibility = View.GONE
            // A non-opaque TextureView can blend through alpha, which lets the two video surfaces
            // dissolve over each other.
            isOpaque = false
        }
        videoSurfaceB = TextureView(this).apply {
            visibility = View.GONE
            isOpaque = false
            // Surface B starts invisible, so surface A is the one seen until the engine swaps
            // them.
            alpha = 0f
        }
        imageView = ImageView(this).apply {
            visibility = View.GONE
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // The transparent background lets the WebView sit over video and images as an alert
        // overlay, and JavaScript is enabled for overlay.html and the bridge.
        webView = WebView(this).apply {
            visibility = View.GONE
            setBackgroundColor(Color.TRANSPARENT)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
            }
            // Remote inspection of web content is switched on for debug builds only.
            if (BuildConfig.DEBUG) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            webViewClient = KioskWebViewClient()
            // Page scripts reach PlayerWebAppInterface's @JavascriptInterface methods under the
            // name PlayerBridge.
            addJavascriptInterface(PlayerWebAppInterface(), "PlayerBridge")
            loadUrl("file:///android_asset/overlay.html")
        }

        slateView = ImageView(this).apply {
            visibility = View.VISIBLE
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setBackgroundColor(Color.WHITE)
            setImageResource(R.drawable.slate_fallback)
        }

        slateText = TextView(this).apply {
            visibility = View.VISIBLE
            text = "Contenu en cours de synchronisation..."
            setTextColor(Color.parseColor("#1E293B"))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
        }

        // Children added later draw on top, so the stack from bottom to top is video A, video B,
        // image, web overlay, slate, slate text and, added last, the transition overlay.
        container.addView(videoSurfaceA, matchParent())
        container.addView(videoSurfaceB, matchParent())
        container.addView(imageView, matchParent())
        container.addView(webView, matchParent())
        container.addView(slateView, matchParent())
        container.addView(slateText, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ))

        transitionOverlay = ImageView(this).apply {
            visibility = View.GONE
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        container.addView(transitionOverlay, matchParent())
        setContentView(container)

        // The completion callback records proof of play for the item that just ended and falls
        // back to the asset id when no request id is set. It then advances through playNext.
        playerEngine = PlayerEngine(
            this,
            { assetId, startMs, endMs ->
                recordProofOfPlay(assetId, startMs, endMs, currentPlayAd, currentPlayRequestId ?: assetId)
                playNext()
            },
        )
        playerEngine?.attachSurfaces(videoSurfaceA, videoSurfaceB)

        // This startup check only logs whether a per-screen fallback exists: 200 means one is set,
        // 404 means the global one applies. A null or 0 screen id skips it.
        lifecycleScope.launch(Dispatchers.IO) {
            val sid = prefs.screenId
            if (sid != null && sid != 0) {
                try {
                    val resp = scheduleRepo.checkScreenFallback(sid)
                    if (resp.isSuccessful) {
                        Timber.i("Fallback check: per-screen fallback is configured (HTTP 200)")
                    } else if (resp.code() == 404) {
                        Timber.i("Fallback check: no per-screen fallback, relying on system global fallback (HTTP 404)")
                    } else {
                        Timber.w("Fallback check returned code: ${resp.code()}")
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Error checking fallback status at startup")
                }
            }
        }

        startOperatingHoursCheck()
        startProvisioningCheck()
        startHeartbeatLoop()

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside this app; onDestroy
        // unregisters it.
        val filter = IntentFilter(TelemetryWorker.ACTION_SCREEN_REMOVED)
        registerReceiver(screenRemovedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // Alerts are collected for as long as lifecycleScope lives and are handed to
        // MqttAlertCollector with this activity.
        lifecycleScope.launch {
            mqttService.alertsFlow.collect(MqttAlertCollector(this@KioskActivity))
        }

        // The first load reads the schedule file, so it runs off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            loadAndPlay()
        }
    }

    /**
     * Property initializers run at construction, before onCreate, so the receiver object already
     * exists when it is registered.
     */
    private val screenRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == TelemetryWorker.ACTION_SCREEN_REMOVED) {
                Timber.w("KioskActivity received SCREEN_REMOVED broadcast — redirecting to provisioning")
                redirectToProvisioning()
            }
        }
    }

    /**
     * Lost provisioning is checked again on each resume, for example after a reset made while the
     * activity was in the background.
     */
    override fun onTvResume() {
        Timber.i("KioskActivity onResume called")
        if (!prefs.isProvisioned) {
            Timber.w("Device not provisioned on resume — redirecting to MainActivity")
            redirectToProvisioning()
            return
        }
        if (::container.isInitialized) container.requestFocus()
    }

    /**
     * Asks the backend about pairing only when local state is provisioned and has a MAC address.
     * Only a definite false clears provisioning and redirects; null, meaning unverified, keeps the
     * session. Missing local state redirects at once.
     */
    private fun validateProvisioningState() {
        if (isRedirectingToProvisioning) return
        val macAddress = prefs.macAddress
        if (prefs.isProvisioned && !macAddress.isNullOrBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                when (provisioningRepo.isDeviceStillPaired(macAddress)) {
                    true -> Unit
                    false -> {
                        Timber.w("Backend no longer reports this device as paired, returning to provisioning")
                        prefs.clearProvisioning()
                        redirectToProvisioning()
                    }
                    null -> Timber.w("Skipping kiosk revalidation because backend status could not be verified")
                }
            }
            return
        }
        redirectToProvisioning()
    }

    /**
     * The guard makes repeated calls no-ops. Lock task is left before MainActivity starts in a
     * new, cleared task and this activity finishes.
     */
    private fun redirectToProvisioning() {
        if (isRedirectingToProvisioning) return
        isRedirectingToProvisioning = true
        LockTaskHelper.exit(this)
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /**
     * Only the first loop of the local schedule is used, and only DIRECT slots that carry a
     * nextAd. An item's duration prefers the ad's own: a 30 s slot with a 12 s ad gives 12, and
     * with no ad duration gives 30.
     */
    private suspend fun loadAndPlay() {
        Timber.i("KioskActivity loadAndPlay started (loading local schedule)")
        val schedule = scheduleRepo.readLocal()
        val loop = schedule?.loops?.firstOrNull()
        val slots = loop?.slots
        val actualPlaylist = if (loop != null && slots != null) {
            slots.filter { it.status == "DIRECT" && it.nextAd != null }
                .map { slot ->
                    PlaylistItem(
                        slotIndex = slot.index,
                        ad = slot.nextAd!!,
                        durationS = slot.nextAd.durationS ?: slot.durationS,
                    )
                }
        } else emptyList()

        playlist = actualPlaylist
        // Background audio starts on the main thread only when the schedule names a non-blank
        // track.
        schedule?.backgroundAudio?.takeIf { it.isNotBlank() }?.let { audio ->
            withContext(Dispatchers.Main) { playerEngine?.startBackgroundAudio(audio) }
        }
        Timber.i("Playlist loaded: ${playlist.size} items. Starting playback loop...")
        // Each load restarts the offline rotation from the top before the online fetch begins.
        currentIndex = 0
        fetchAndPlayNextAd()
    }

    /**
     * While asleep this returns at once. Otherwise it cancels the previous fetch job, so only one
     * fetch chain is active at a time.
     */
    private fun fetchAndPlayNextAd() {
        if (isPausedBySchedule) return
        playbackJob?.cancel()
        playbackJob = lifecycleScope.launch(Dispatchers.IO) {
            val sid = prefs.screenId
            // With no usable screen id on a provisioned device, this calls isDeviceStillPaired and
            // then reads prefs.screenId again. If that still gives null or a value of 0 or less,
            // the slate shows and the fetch retries after 30 s.
            val screenId = if (sid == null || sid == 0) {
                Timber.w("Device not provisioned or screen ID missing — showing slate")
                val recovered = if (prefs.isProvisioned) {
                    val macAddress = prefs.macAddress ?: provisioningRepo.getOrCreateDeviceIdentifier()
                    provisioningRepo.isDeviceStillPaired(macAddress)
                    prefs.screenId
                } else {
                    null
                }
                // The retry call replaces playbackJob with a new job, and this job returns
                // straight after.
                if (recovered == null || recovered <= 0) {
                    withContext(Dispatchers.Main) { showSlate() }
                    delay(30_000)
                    fetchAndPlayNextAd()
                    return@launch
                }
                recovered
            } else {
                sid
            }

            // Classifies the request into three outcomes. A usable body plays online. A 400 shows
            // the slate and retries. Any other failure, including an empty body, an error code or
            // an exception, falls back to the offline playlist.
            var nextResponse: NextAdResponse? = null
            var onlineDidFail = false
            var requestDidFail400 = false

            try {
                val resp = scheduleRepo.getNextAd(screenId)
                if (resp.isSuccessful) {
                    nextResponse = resp.body()
                    if (nextResponse == null) {
                        onlineDidFail = true
                    } else {
                        if (BuildConfig.DEBUG) {
                            Timber.d("Next-ad payload received for screenId=$screenId")
                        }
                    }
                } else if (resp.code() == 400) {
                    requestDidFail400 = true
                } else {
                    onlineDidFail = true
                    Timber.w("Next-ad failed with code ${resp.code()}")
                }
            } catch (e: Exception) {
                Timber.w(e, "Next-ad network error — offline fallback")
                onlineDidFail = true
            }

            // A 400 response does not use the offline playlist; it waits on the slate and asks
            // again after 30 s.
            if (requestDidFail400) {
                withContext(Dispatchers.Main) { showSlate() }
                delay(30_000)
                fetchAndPlayNextAd()
                return@launch
            }

            // Offline play runs on the main thread because it touches views and reads the shared
            // rotation index.
            if (onlineDidFail) {
                withContext(Dispatchers.Main) { playOfflineNextAd() }
                return@launch
            }

            if (nextResponse != null) {
                val prepared = preparePlayback(nextResponse)
                startOnlinePlayback(prepared)
            } else {
                withContext(Dispatchers.Main) { showSlate() }
            }
        }
    }

    /**
     * A localPath of null means the item streams from url.
     */
    internal data class PreparedPlayback(
        val nextAd: NextAdResponse,
        val assetId: String,
        val localPath: String?,
        val url: String,
        val durationS: Int,
    )

    /**
     * Looks in the download cache first. On a miss with a non-blank URL it downloads at once and
     * marks the asset referenced. A failed download is logged and the item streams from the URL
     * instead.
     */
    private suspend fun preparePlayback(nextAd: NextAdResponse): PreparedPlayback {
        val url = nextAd.creativeUrl ?: ""
        val assetId = AssetIdResolver.fromNextAd(nextAd)
        var localPath: String? = downloadRepo.resolveLocalPath(assetId, url)
        if (localPath == null && url.isNotBlank()) {
            val expectedHash = AssetIdResolver.expectedHash(nextAd.checksum)
            // The ad's own cache lifetime wins; the stored default applies only when the ad gives
            // none.
            val ttl = nextAd.cacheTtlS ?: prefs.cacheTtlSec
            try {
                localPath = downloadRepo.downloadAsset(url, assetId, expectedHash, ttl)
                downloadRepo.markReferenced(assetId)
                Timber.i("Cached asset on demand: $assetId")
            } catch (e: Exception) {
                Timber.w(e, "On-demand cache miss for $assetId — streaming from URL")
            }
        }
        /**
         * An ad without a duration plays for 30 s.
         */
        return PreparedPlayback(
            nextAd = nextAd,
            assetId = assetId,
            localPath = localPath,
            url = url,
            durationS = nextAd.durationS ?: 30,
        )
    }

    /**
     * When the server's loop version is newer than the stored schedule version, the schedule is
     * refreshed and downloads are queued in the background. For example, loopVersion 5 against a
     * stored "4" refreshes; a stored value that is null or not a number counts as 0.
     */
    private fun startOnlinePlayback(prepared: PreparedPlayback, schedulePrefetch: Boolean = true) {
        val loopVer = prepared.nextAd.loopVersion
        val localVer = prefs.scheduleVersion?.toIntOrNull() ?: 0
        if (loopVer != null && loopVer > localVer) {
            lifecycleScope.launch(Dispatchers.IO) {
                scheduleRepo.fetchAndApply()
                DownloadWorker.enqueueOnce(applicationContext)
            }
        }
        currentPlayAd = prepared.nextAd
        // A random id stands in when the server sends none, so proof of play always has a request
        // id.
        val requestId = prepared.nextAd.requestId ?: UUID.randomUUID().toString()
        currentPlayRequestId = requestId
        // The pause flag is checked again on the main thread, because sleep may have started while
        // the item was being prepared.
        lifecycleScope.launch(Dispatchers.Main) {
            if (isPausedBySchedule) return@launch
            playMedia(prepared.assetId, prepared.url, prepared.localPath, prepared.durationS)
            // Passing false shows the item without arming the prefetch and crossfade timers.
            if (schedulePrefetch) {
                schedulePrefetch(prepared.durationS)
                scheduleCrossfadeAttempt(prepared.durationS)
            }
        }
    }

    /**
     * Prefetch starts a third of the duration, clamped to 2–8 s, before the item ends, and never
     * sooner than 1 s after it starts. A 30 s item gets a lead of 8 and fires at 22 s; a 6 s item
     * gets a lead of 2 and fires at 4 s; a 2 s item fires at 1 s.
     */
    internal fun schedulePrefetch(currentDurationS: Int) {
        prefetchJob?.cancel()
        val lead = (currentDurationS / 3).coerceIn(2, 8)
        val delayMs = ((currentDurationS - lead).coerceAtLeast(1)) * 1000L
        prefetchJob = lifecycleScope.launch(Dispatchers.IO) {
            delay(delayMs)
            prefetchNextAd()
        }
    }

    /**
     * Any failure returns quietly and leaves prefetchedPlayback as it was. playNext then fetches
     * normally when the current item ends.
     */
    private suspend fun prefetchNextAd() {
        if (isPausedBySchedule) return
        val sid = prefs.screenId ?: return
        if (sid == 0) return
        try {
            val resp = scheduleRepo.getNextAd(sid)
            if (!resp.isSuccessful) return
            val nextAd = resp.body() ?: return
            val prepared = preparePlayback(nextAd)
            prefetchedPlayback = prepared
            Timber.i("Prefetched next ad: assetId=${prepared.assetId} source=${nextAd.sourceType}")
            // Only video gets an engine preload, which is what attemptCrossfade later checks for.
            if (isVideoUrl(prepared.url)) {
                withContext(Dispatchers.Main) { prefetchNextAdPreload(prepared) }
            }
        } catch (e: Exception) {
            Timber.w(e, "Prefetch next-ad failed")
        }
    }

    /**
     * The attempt fires CROSSFADE_MS before the end: 10 s gives 9 400 ms, and anything at 0.6 s or
     * less fires at once.
     */
    internal fun scheduleCrossfadeAttempt(currentDurationS: Int) {
        crossfadeJob?.cancel()
        val delayMs = ((currentDurationS * 1000L) - CROSSFADE_MS).coerceAtLeast(0L)
        crossfadeJob = lifecycleScope.launch(Dispatchers.Main) {
            delay(delayMs)
            attemptCrossfade()
        }
    }

    /**
     * Every guard must pass, or the item simply runs out and playNext advances it normally. The
     * guards are: video on screen, a prefetched video, a ready engine preload, both texture views,
     * and an engine that agrees to start the crossfade.
     */
    private fun attemptCrossfade() {
        if (currentSurface != ActiveSurface.VIDEO) return
        val next = prefetchedPlayback ?: return
        if (!isVideoUrl(next.url)) return
        val engine = playerEngine ?: return
        if (!engine.isPreloadReady(next.assetId)) {
            Timber.i("Crossfade skipped — next ad not preloaded in time, falling back to freeze-frame swap")
            return
        }

        val incomingSurface = engine.inactiveTextureView ?: return
        val outgoingSurface = engine.activeTextureView ?: return
        // A refusal here returns before any flag or alpha changes.
        if (!engine.startCrossfade()) return

        crossfadeInFlight = true
        Timber.i("Cross-dissolving into assetId=${next.assetId}")

        // The animator drives both surfaces and the volume together. At progress 0.25 the incoming
        // surface is at 0.25 alpha, the outgoing one at 0.75, and the crossfade volume is 0.25.
        incomingSurface.alpha = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = CROSSFADE_MS
            addUpdateListener {
                val value = it.animatedValue as Float
                incomingSurface.alpha = value
                outgoingSurface.alpha = 1f - value
                engine.setCrossfadeVolume(value)
            }
        }.start()

        // attemptCrossfadeCommit is launched right after the animator starts, and waits for the
        // fade before committing.
        lifecycleScope.launch {
            attemptCrossfadeCommit(engine, next)
        }
    }

    /**
     * Hands the record to recordProofOfPlayRecord on the IO dispatcher, so the engine's callback
     * does not wait on storage.
     */
    internal fun recordProofOfPlay(
        assetId: String,
        startMs: Long,
        endMs: Long,
        ad: NextAdResponse?,
        requestId: String,
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            recordProofOfPlayRecord(ad, requestId, startMs, assetId)
        }
    }

    /**
     * Prefers a non-blank local path, then a non-blank URL, then the asset id. A blank path and a
     * blank URL for asset "a1" give the key "a1".
     */
    internal fun mediaKey(assetId: String, url: String, localPath: String?): String =
        localPath?.takeIf { it.isNotBlank() } ?: url.ifBlank { assetId }

    /**
     * The extension may appear anywhere in the string and in any case, so "clip.MP4?v=2" counts as
     * video.
     */
    private fun isVideoUrl(url: String): Boolean =
        Regex("\\.(mp4|webm|avi|mov|mkv)", RegexOption.IGNORE_CASE).containsMatchIn(url)

    /**
     * Bounds are ISO-8601 instants, and a blank bound is open. A moment equal to either bound
     * still counts as valid. A bound that fails to parse is logged and the asset is treated as
     * valid.
     */
    private fun isAssetTimeValid(validFrom: String?, validUntil: String?): Boolean {
        val now = Instant.now()
        try {
            if (!validFrom.isNullOrBlank()) {
                val from = Instant.parse(validFrom)
                if (now.isBefore(from)) return false
            }
            if (!validUntil.isNullOrBlank()) {
                val until = Instant.parse(validUntil)
                if (now.isAfter(until)) return false
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to parse valid_from/valid_until dates: from=$validFrom, until=$validUntil")
        }
        return true
    }

    /**
     * Lazy because moshi is injected after the activity is constructed.
     */
    private val operatingHoursAdapter: JsonAdapter<OperatingHours> by lazy {
        moshi.adapter(OperatingHours::class.java)
    }

    internal data class PlaylistItem(
        val slotIndex: Int,
        val ad: SlotNextAd,
        val durationS: Int
    )

    /**
     * Scans at most playlist.size items from currentIndex and takes the first one inside its
     * validity window. With three items, an index of 2 and item 2 expired, it picks item 0 and
     * leaves the index at 1. When nothing qualifies, the slate shows and the online fetch retries
     * after 30 s.
     */
    internal fun playOfflineNextAd() {
        if (playlist.isEmpty()) {
            Timber.w("Offline playlist is empty — showing slate")
            showSlate()

            lifecycleScope.launch(Dispatchers.IO) {
                delay(30_000)
                fetchAndPlayNextAd()
            }
            return
        }

        var checkedCount = 0
        var selectedItem: PlaylistItem? = null

        while (checkedCount < playlist.size) {
            val item = playlist[currentIndex]
            if (isAssetTimeValid(item.ad.validFrom, item.ad.validUntil)) {
                selectedItem = item
                break
            }
            Timber.i("Skipping offline asset ${item.ad.requestId} — not currently within valid range (validFrom=${item.ad.validFrom}, validUntil=${item.ad.validUntil})")
            currentIndex = (currentIndex + 1) % playlist.size
            checkedCount++
        }

        if (selectedItem == null) {
            Timber.w("No valid assets found in offline playlist — showing slate")
            showSlate()
            lifecycleScope.launch(Dispatchers.IO) {
                delay(30_000)
                fetchAndPlayNextAd()
            }
            return
        }

        val item = selectedItem
        val ad = item.ad

        val assetId = AssetIdResolver.fromSlotAd(ad)
        val url = ad.creativeUrl ?: ""

        /**
         * Offline items have no server response, so proof of play gets a null ad and a fresh
         * random request id.
         */
        currentPlayAd = null
        currentPlayRequestId = UUID.randomUUID().toString()

        /**
         * The cached path is looked up off the main thread. The item is shown only if sleep has
         * not started in the meantime.
         */
        lifecycleScope.launch(Dispatchers.IO) {
            val localPath = downloadRepo.resolveLocalPath(assetId, url)
            withContext(Dispatchers.Main) {
                if (!isPausedBySchedule) playMedia(assetId, url, localPath, item.durationS)
            }
        }

        // Move sequentially
        currentIndex = (currentIndex + 1) % playlist.size
    }

    /**
     * Chooses between a replay, a fresh video, a fresh image and the slate. Replay applies when
     * the mediaKey matches and the same surface type is already showing.
     */
    internal fun playMedia(assetId: String, url: String, localPath: String?, durationS: Int) {
        val isVideo = isVideoUrl(url)
        val key = mediaKey(assetId, url, localPath)
        val sameMedia = key == lastMediaKey
        Timber.i("playMedia: assetId=$assetId isVideo=$isVideo sameMedia=$sameMedia localPath=$localPath duration=${durationS}s")

        if (isVideo) {
            // A replay swaps no views. The timers are re-armed here, and when startOnlinePlayback
            // arms them again afterwards, each call cancels the earlier job, so only one timer of
            // each kind remains.
            if (sameMedia && currentSurface == ActiveSurface.VIDEO) {
                playerEngine?.replayCurrentVideo(assetId, durationS)
                lastMediaKey = key
                schedulePrefetch(durationS)
                scheduleCrossfadeAttempt(durationS)
                return
            }

            // A snapshot of the current frame covers the swap until the new media is ready.
            showTransitionOverlay()
            // Video is revealed and the snapshot faded only when the engine reports the new video
            // ready, so no blank frame shows between items.
            val onVideoReady = {
                showOnly(ActiveSurface.VIDEO)
                crossfadeOutOverlay()
            }
            // A cached file is used only if it still exists on disk; otherwise the URL streams.
            // With neither, the slate shows and the engine gets a timed image under a
            // "_slate_"-prefixed id.
            if (localPath != null && File(localPath).exists()) {
                playerEngine?.playVideo(assetId, localPath, null, durationS, onVideoReady)
            } else if (url.isNotBlank()) {
                playerEngine?.playVideo(assetId, null, url, durationS, onVideoReady)
            } else {
                Timber.e("No video source for $assetId — showing slate")
                showSlate()
                crossfadeOutOverlay()
                playerEngine?.playImage("_slate_$assetId", durationS)
                lastMediaKey = null
                return
            }
        } else {
            if (sameMedia && currentSurface == ActiveSurface.IMAGE) {
                playerEngine?.playImage(assetId, durationS)
                lastMediaKey = key
                schedulePrefetch(durationS)
                return
            }

            showTransitionOverlay()
            // Images come only from a local file; a remote image URL is never loaded and leads to
            // the slate.
            if (localPath != null && File(localPath).exists()) {
                imageView.setImageURI(Uri.fromFile(File(localPath)))
                showOnly(ActiveSurface.IMAGE)
            } else {
                Timber.e("No image source for $assetId — showing slate")
                showSlate()
            }
            // The image duration goes to the engine even when the slate is shown instead.
            playerEngine?.playImage(assetId, durationS)
            crossfadeOutOverlay()
        }
        lastMediaKey = key
    }

    /**
     * The slate has nothing to snapshot, so no overlay is drawn for a swap away from it.
     */
    private fun showTransitionOverlay() {
        val bitmap = snapshotCurrentFrame() ?: return
        transitionOverlay.setImageBitmap(bitmap)
        transitionOverlay.alpha = 1f
        transitionOverlay.visibility = View.VISIBLE
        transitionOverlay.bringToFront()
    }

    /**
     * TextureView.getBitmap can fail when the surface is not ready, so a failure gives no snapshot
     * rather than an exception.
     */
    private fun snapshotCurrentFrame(): Bitmap? {
        return when (currentSurface) {
            ActiveSurface.VIDEO -> try {
                playerEngine?.activeTextureView?.bitmap
            } catch (e: Exception) {
                null
            }

            ActiveSurface.IMAGE -> (imageView.drawable as? BitmapDrawable)?.bitmap
            ActiveSurface.SLATE -> null
        }
    }

    /**
     * Fades the snapshot over 280 ms, then hides it and drops the bitmap. Without a visible
     * overlay it does nothing.
     */
    private fun crossfadeOutOverlay() {
        if (transitionOverlay.visibility != View.VISIBLE) return
        transitionOverlay.animate()
            .alpha(0f)
            .setDuration(280)
            .withEndAction {
                transitionOverlay.visibility = View.GONE
                transitionOverlay.setImageDrawable(null)
            }
            .start()
    }

    /**
     * The web overlay stays visible over video and images but is hidden with the slate. For video,
     * the engine's active surface is set to full alpha and the inactive one to zero.
     */
    private fun showOnly(active: ActiveSurface) {
        currentSurface = active
        when (active) {
            ActiveSurface.VIDEO -> {
                imageView.visibility = View.GONE
                webView.visibility = View.VISIBLE
                slateView.visibility = View.GONE
                slateText.visibility = View.GONE
                videoSurfaceA.visibility = View.VISIBLE
                videoSurfaceB.visibility = View.VISIBLE
                playerEngine?.activeTextureView?.alpha = 1f
                playerEngine?.inactiveTextureView?.alpha = 0f
            }

            ActiveSurface.IMAGE -> {
                videoSurfaceA.visibility = View.GONE
                videoSurfaceB.visibility = View.GONE
                webView.visibility = View.VISIBLE
                slateView.visibility = View.GONE
                slateText.visibility = View.GONE
                imageView.visibility = View.VISIBLE
            }

            ActiveSurface.SLATE -> {
                videoSurfaceA.visibility = View.GONE
                videoSurfaceB.visibility = View.GONE
                imageView.visibility = View.GONE
                webView.visibility = View.GONE
                slateView.visibility = View.VISIBLE
                slateText.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs when the engine reports an item finished. It starts the prefetched ad if one exists, or
     * fetches a new one otherwise.
     */
    private fun playNext() {
        // While a crossfade is uncommitted, the outgoing item's completion callback must not
        // advance playback. attemptCrossfadeCommit advances it and clears this flag.
        if (crossfadeInFlight) {
            Timber.w("playNext() called while a crossfade is in flight — ignoring, its own commit will advance playback")
            return
        }
        // The prefetch job is cancelled so that a timer still pending cannot overwrite the item
        // that was just taken.
        val prepared = prefetchedPlayback
        if (prepared != null) {
            prefetchedPlayback = null
            prefetchJob?.cancel()
            startOnlinePlayback(prepared)
        } else {
            // The slate shows while waiting only when neither video nor an image is on screen.
            lifecycleScope.launch(Dispatchers.Main) {
                if (currentSurface != ActiveSurface.VIDEO && currentSurface != ActiveSurface.IMAGE) {
                    showSlate()
                }
            }
            fetchAndPlayNextAd()
        }
    }

    /**
     * Sends a heartbeat every 60 s. A ScreenRemoved result clears provisioning, redirects and ends
     * the loop; any other result waits and repeats.
     */
    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                Timber.d("Sending 60-second runtime heartbeat...")
                val result = telemetryRepo.sendHeartbeat()
                if (result is HeartbeatResult.ScreenRemoved) {
                    Timber.w("Heartbeat detected screen removed — clearing provisioning and redirecting")
                    prefs.clearProvisioning()
                    withContext(Dispatchers.Main) {
                        redirectToProvisioning()
                    }
                    break
                }
                delay(60_000)
            }
        }
    }

    internal fun showSlate() = showOnly(ActiveSurface.SLATE)

    /**
     * Hides only the slate views and leaves currentSurface unchanged.
     */
    internal fun hideSlate() {
        slateView.visibility = View.GONE
        slateText.visibility = View.GONE
    }

    /**
     * Hides every content view without changing currentSurface; sleep mode uses it to blank the
     * screen.
     */
    internal fun hideAll() {
        videoSurfaceA.visibility = View.GONE
        videoSurfaceB.visibility = View.GONE
        imageView.visibility = View.GONE
        webView.visibility = View.GONE
        slateView.visibility = View.GONE
        slateText.visibility = View.GONE
    }

    /**
     * First runs 30 s after start and then every 15 minutes. A backend answer of unpaired is only
     * logged here; the loop redirects only when local provisioning or the MAC address is missing.
     */
    private fun startProvisioningCheck() {
        provisioningCheckJob = lifecycleScope.launch {
            delay(30_000)
            while (isActive) {
                val macAddress = prefs.macAddress
                if (prefs.isProvisioned && !macAddress.isNullOrBlank()) {
                    when (provisioningRepo.isDeviceStillPaired(macAddress)) {
                        false -> Timber.w("Periodic check: backend unpaired flag — keeping local session (reset via Diagnostics)")
                        true -> Timber.d("Periodic provisioning check: still paired")
                        null -> Timber.w("Periodic provisioning check: network unavailable, will retry")
                    }
                } else {
                    redirectToProvisioning()
                    return@launch
                }
                delay(900_000)
            }
        }
    }

    /**
     * Runs once at start and then every 60 s.
     */
    private fun startOperatingHoursCheck() {
        operatingHoursJob = lifecycleScope.launch {
            while (isActive) {
                checkOperatingHours()
                delay(60_000)
            }
        }
    }

    /**
     * Sleeps outside the stored wake..sleep hours and wakes inside them; a sleep time before the
     * wake time spans midnight. Without stored hours, or with unreadable ones, the kiosk stays awake.
     */
    private fun checkOperatingHours() {
        // For wake 22:00 and sleep 06:00, the kiosk is awake at 23:30 and asleep at 12:00. When
        // wake equals sleep, the first branch never holds, so the kiosk stays asleep.
        val hours = prefs.operatingHours?.let { runCatching { operatingHoursAdapter.fromJson(it) }.getOrNull() }
        val awake = hours == null || runCatching {
            val now = LocalTime.now()
            val wake = LocalTime.parse(hours.wake)
            val sleep = LocalTime.parse(hours.sleep)
            if (wake <= sleep) !now.isBefore(wake) && now.isBefore(sleep) else !now.isBefore(wake) || now.isBefore(sleep)
        }.getOrDefault(true)
        // Transitions happen only on a change of state. The last branch, awake on the slate, just
        // reapplies the slate views.
        lifecycleScope.launch(Dispatchers.Main) {
            when {
                !awake && !isPausedBySchedule -> enterSleepMode()
                awake && isPausedBySchedule -> exitSleepMode()
                awake && currentSurface == ActiveSurface.SLATE -> showSlate()
            }
        }
    }

    private fun enterSleepMode() {
        // The flag is set first so fetchAndPlayNextAd and prefetchNextAd return early while
        // asleep. A fetch or download already under way is not stopped by the cancel below: the
        // online and offline paths check the flag again before an item goes on screen.
        isPausedBySchedule = true
        playbackJob?.cancel()
        crossfadeJob?.cancel()
        // Clearing this flag means playNext is not blocked after waking by a crossfade that was
        // cancelled here.
        crossfadeInFlight = false
        playerEngine?.stop()
        hideAll()
        container.setBackgroundColor(Color.BLACK)
        Timber.i("Operating hours: SLEEP mode activated")
    }

    /**
     * Waking reloads the schedule and restarts playback from the first item.
     */
    private fun exitSleepMode() {
        isPausedBySchedule = false
        Timber.i("Operating hours: WAKE mode activated")
        lifecycleScope.launch(Dispatchers.IO) {
            loadAndPlay()
        }
    }

    /**
     * On the unprovisioned early return the receiver was never registered; unregistering it then
     * throws IllegalArgumentException, which is caught.
     */
    override fun onDestroy() {
        super.onDestroy()
        Timber.i("KioskActivity onDestroy called")
        try {
            unregisterReceiver(screenRemovedReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.w(e, "Screen-removed receiver was not registered")
        }
        playbackJob?.cancel()
        prefetchJob?.cancel()
        crossfadeJob?.cancel()
        playerEngine?.release()
        // The page is blanked and the WebView detached before destroy, and any failure is only
        // logged.
        if (::webView.isInitialized) {
            try {
                webView.loadUrl("about:blank")
                container.removeView(webView)
                webView.destroy()
            } catch (e: Exception) {
                Timber.w(e, "WebView cleanup failed")
            }
        }
        operatingHoursJob?.cancel()
        provisioningCheckJob?.cancel()
        heartbeatJob?.cancel()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    /** Shows the alert over the content through overlay.html, which reports its dismissal. */
    internal fun injectAlert(alertJson: String) {
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives it as a string. The WebView is brought to the front so the alert shows above
        // the current content.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!::webView.isInitialized) return@launch
            webView.visibility = View.VISIBLE
            webView.bringToFront()
            webView.evaluateJavascript("window.showAlert(${JSONObject.quote(alertJson)})", null)
        }
    }

    /**
     * Builds one of three fixed sample alerts; any severity other than danger or warning gives the
     * info sample. The id carries the current time in milliseconds, so each sample is distinct.
     */
    private fun injectSimulatedAlert(severity: String) {
        val alertJson = when (severity) {
            "danger" -> """
                {
                  "id": "sim-danger-${System.currentTimeMillis()}",
                  "severity": "danger",
                  "title": "ALERTE ENLEVEMENT",
                  "message": "Alerte Enlèvement : Lucas, 8 ans, cheveux bruns, yeux marrons, a été vu pour la dernière fois à 14h. Si vous avez des informations, contactez le 197 immédiatement.",
                  "timestamp": "${Instant.now()}",
                  "duration_s": 20
                }
            """.trimIndent()

            "warning" -> """
                {
                  "id": "sim-warning-${System.currentTimeMillis()}",
                  "severity": "warning",
                  "title": "ALERTE MÉTÉO VIOLENTE",
                  "message": "Vigilance Orange : Fortes rafales de vent et grêle attendues. Mettez-vous à l'abri et limitez vos déplacements.",
                  "timestamp": "${Instant.now()}",
                  "duration_s": 15
                }
            """.trimIndent()

            else -> """
                {
                  "id": "sim-info-${System.currentTimeMillis()}",
                  "severity": "info",
                  "title": "MESSAGE D'INFORMATION",
                  "message": "Nouveaux services disponibles en mairie. Retrouvez tous les détails sur notre site web municipal.",
                  "timestamp": "${Instant.now()}",
                  "duration_s": 10
                }
            """.trimIndent()
        }
        injectAlert(alertJson)
    }

    /**
     * Asks the overlay page to remove any alert it is showing.
     */
    internal fun clearAlert() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (::webView.isInitialized) {
                webView.evaluateJavascript("window.clearAlert()", null)
                Timber.i("Sent clearAlert command to WebView")
            }
        }
    }

    /**
     * Debug builds only. After 15 s it injects info, warning and danger samples in turn, one every
     * 40 s.
     */
    private fun startSimulationLoop() {
        if (!BuildConfig.DEBUG) return
        lifecycleScope.launch {
            delay(15_000)
            val severities = listOf("info", "warning", "danger")
            var index = 0
            while (isActive) {
                val severity = severities[index % severities.size]
                Timber.i("Simulation loop: automatically injecting simulated $severity alert")
                injectSimulatedAlert(severity)
                index++
                delay(40_000)
            }
        }
    }

    internal enum class ActiveSurface { VIDEO, IMAGE, SLATE }

    inner class PlayerWebAppInterface {
        @JavascriptInterface
        fun onAlertDismissed(alertId: String) {
            Timber.i("WebView reported alert dismissed: $alertId")
            lifecycleScope.launch(Dispatchers.Main) {
                clearAlert()
                onAlertDismissedSlate()
            }
        }

        @JavascriptInterface
        fun logMessage(level: String, message: String) {
            when (level.lowercase()) {
                "info" -> Timber.i("WebView JS: $message")
                "warn" -> Timber.w("WebView JS: $message")
                "error" -> Timber.e("WebView JS: $message")
                else -> Timber.d("WebView JS: $message")
            }
        }
    }
}
