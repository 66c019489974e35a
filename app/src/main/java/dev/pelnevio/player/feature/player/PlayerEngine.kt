package dev.pelnevio.player.feature.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import timber.log.Timber

/**
 * Dual-slot ExoPlayer wrapper for gapless ad playback.
 *
 * Two ExoPlayer instances alternate between an active (visible) and an inactive
 * (preloading) role. During a crossfade transition the inactive player starts
 * playback while the outgoing player fades to zero.
 */
class PlayerEngine(
    private val context: Context,
    private val onPlaybackComplete: (assetId: String, startMs: Long, endMs: Long) -> Unit,
) {
    /** Two ExoPlayer instances — index matches the TextureView they render to. */
    private val exoPlayers = arrayOfNulls<ExoPlayer>(2)
    private val textureViews = arrayOfNulls<TextureView>(2)

    /** Which slot (0 or 1) is currently "on screen" and receiving audio. */
    private var activeIndex: Int = 0

    /** The slot that holds the next asset (preloading or just started by crossfade). */
    private val inactiveIndex: Int get() = 1 - activeIndex

    private var slotTimer: CountDownTimer? = null
    private var slotDurationSec: Int = 0
    private var playbackStartMs: Long = 0L
    private var completionSignaled: Boolean = false

    /** Per-slot tracking: which asset is loaded, and its resolved media URI. */
    private val assetIds = arrayOfNulls<String>(2)
    private val mediaUris = arrayOfNulls<Uri>(2)

    /** One-shot callbacks fired when each slot's first frame renders. */
    private var onReadyCallback: (() -> Unit)? = null
    private var onPreloadReadyCallback: (() -> Unit)? = null

    // --- Background audio (campaign audio layered under video playback) ---
    private var bgMediaPlayer: MediaPlayer? = null
    private var isBgAudioPlaying: Boolean = false
    private var isBgAudioDucked: Boolean = false
    private var bgNormalVolume: Float = 0.3f
    private var bgDuckedVolume: Float = 0.05f

    /** The TextureView corresponding to the currently active slot. */
    val activeTextureView: TextureView? get() = textureViews[activeIndex]
    /** The TextureView corresponding to the inactive slot (used during crossfade). */
    val inactiveTextureView: TextureView? get() = textureViews[inactiveIndex]

    private fun listenerFor(index: Int) = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // Role is checked when the frame renders, not when the callback was set, so after a
            // swap the new active slot's frame fires onReadyCallback.
            if (index == activeIndex) {
                onReadyCallback?.invoke()
                onReadyCallback = null
            } else {
                onPreloadReadyCallback?.invoke()
                onPreloadReadyCallback = null
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            // Only the active slot can complete; a preloaded or outgoing player reaching
            // STATE_ENDED is ignored.
            if (index != activeIndex) return
            if (state == Player.STATE_ENDED) {
                val assetId = assetIds[activeIndex] ?: return
                val player = exoPlayers[activeIndex] ?: return
                if (slotTimer != null) {
                    // While the slot timer runs, a short video that ends before slot_duration
                    // loops rather than firing completion — the slot timer decides.
                    val actualVideoMs = player.duration
                    val slotMs = slotDurationSec * 1000L
                    // player.duration is negative while unknown, so starting the range at 1 keeps
                    // an unknown length out of the loop. The 300 ms margin keeps a video that
                    // nearly fills its slot from restarting: with a 15 s slot, a 10000 ms video
                    // loops, but a 14800 ms one stays ended until the timer fires.
                    if (actualVideoMs in 1 until (slotMs - 300)) {
                        // Video is shorter than its slot: seamless seek-to-start keeps buffer warm.
                        player.seekTo(0)
                        player.playWhenReady = true
                    }
                    // Return whether or not the video looped, so a running slot timer alone
                    // decides completion.
                    return
                }
                unduckBackgroundAudio()
                signalComplete(assetId)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors on the inactive (preload) player should not kill an active video.
            // Only abort if the error is on the currently playing slot.
            if (index != activeIndex) {
                // The slot keeps its assetId, but isPreloadReady reports false while the player is
                // not in STATE_READY.
                Timber.w(error, "Preload player error (asset=${assetIds[index]}) — ignoring, active slot unaffected")
                return
            }
            val assetId = assetIds[activeIndex] ?: return
            Timber.e(error, "ExoPlayer error for $assetId")
            // Cancel the timer so it cannot fire later for an asset that has already completed.
            slotTimer?.cancel(); slotTimer = null
            unduckBackgroundAudio()
            signalComplete(assetId)
        }
    }

    /**
     * Start background audio from the given URL or path.
     * Loops indefinitely. It is ducked while video plays.
     *
     * @param url    Data source of the audio.
     * @param volume 0.0–1.0 normal (non-ducked) volume level.
     */
    fun startBackgroundAudio(url: String, volume: Float = 0.3f) {
        stopBackgroundAudio()
        bgNormalVolume = volume
        // Ducked level is 15% of normal, floored at 0.02: 0.3 gives 0.045, and 0.1 gives 0.015,
        // which becomes 0.02.
        bgDuckedVolume = (volume * 0.15f).coerceAtLeast(0.02f)
        val mp = MediaPlayer()
        bgMediaPlayer = mp
        try {
            val attrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            mp.setAudioAttributes(attrs)
            mp.setDataSource(url)
            mp.isLooping = true
            mp.setVolume(bgNormalVolume, bgNormalVolume)
            mp.setOnPreparedListener {
                it.start()
                // isBgAudioPlaying turns true only here, so a duck requested before preparation
                // finishes does nothing until the next duck call.
                isBgAudioPlaying = true
                Timber.i("Background audio started: $url (volume=$volume)")
            }
            mp.setOnErrorListener { _, what, extra ->
                Timber.e("Background audio error: what=$what extra=$extra")
                isBgAudioPlaying = false
                // Returning true marks the error as handled by this listener.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            Timber.e(e, "Failed to start background audio")
            runCatching { mp.release() }
            bgMediaPlayer = null
        }
    }

    /** Stop background audio and release the MediaPlayer. */
    fun stopBackgroundAudio() {
        // isPlaying and stop() can throw when the MediaPlayer is in an error state, so failures
        // are swallowed and the fields are still reset.
        runCatching {
            bgMediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
        }
        bgMediaPlayer = null
        isBgAudioPlaying = false
        isBgAudioDucked = false
    }

    /**
     * Duck background audio (lower its volume) while video plays.
     * Has no effect if background audio is not playing or already ducked.
     */
    private fun duckBackgroundAudio() {
        if (!isBgAudioPlaying || isBgAudioDucked) return
        bgMediaPlayer?.setVolume(bgDuckedVolume, bgDuckedVolume)
        isBgAudioDucked = true
        Timber.d("Background audio ducked: $bgNormalVolume → $bgDuckedVolume")
    }

    /** Restore background audio to its normal volume. */
    private fun unduckBackgroundAudio() {
        if (!isBgAudioPlaying || !isBgAudioDucked) return
        bgMediaPlayer?.setVolume(bgNormalVolume, bgNormalVolume)
        isBgAudioDucked = false
        Timber.d("Background audio unducked: $bgDuckedVolume → $bgNormalVolume")
    }

    // -------------------------------------------------------------------------
    // Public API — called against the ACTIVE slot
    // -------------------------------------------------------------------------

    fun playVideo(
        assetId: String,
        localPath: String?,
        url: String?,
        durationSec: Int,
        onReady: (() -> Unit)? = null,
    ) {
        // State is reset before the URI is resolved, because the no-source path below reports
        // completion using these values.
        slotTimer?.cancel(); slotTimer = null
        completionSignaled = false
        slotDurationSec = durationSec
        assetIds[activeIndex] = assetId
        playbackStartMs = System.currentTimeMillis()
        onReadyCallback = onReady

        val mediaUri = resolveUri(localPath, url)
        if (mediaUri == null) {
            Timber.w("No source for video asset $assetId")
            // With no usable source the asset completes at once, with start and end almost equal.
            signalComplete(assetId)
            return
        }

        val player = ensurePlayer(activeIndex)
        // Restore full volume, since a crossfade may have left this player quieter.
        player.volume = 1f

        // Same media already loaded: seek back instead of reloading. A new first frame is not
        // awaited, so onReady is called directly. A player stopped by an error is prepared again.
        if (mediaUri == mediaUris[activeIndex] && player.playerError == null) {
            duckBackgroundAudio()
            player.seekTo(0)
            player.playWhenReady = true
            onReadyCallback?.invoke()
            onReadyCallback = null
            startSlotTimer(assetId, durationSec)
            return
        }

        mediaUris[activeIndex] = mediaUri
        duckBackgroundAudio()
        player.setMediaItem(MediaItem.fromUri(mediaUri))
        player.prepare()
        player.playWhenReady = true
        startSlotTimer(assetId, durationSec)
    }

    fun replayCurrentVideo(assetId: String, durationSec: Int) {
        completionSignaled = false
        assetIds[activeIndex] = assetId
        playbackStartMs = System.currentTimeMillis()
        // With no player the method returns after resetting state, and no slot timer is started.
        val player = exoPlayers[activeIndex] ?: return
        player.volume = 1f
        duckBackgroundAudio()
        player.seekTo(0)
        player.playWhenReady = true
        startSlotTimer(assetId, durationSec)
    }

    private fun startSlotTimer(assetId: String, durationSec: Int) {
        slotDurationSec = durationSec
        slotTimer?.cancel()
        // A durationSec of 0 makes the timer finish almost at once. Ticks are unused.
        slotTimer = object : CountDownTimer(durationSec * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                Timber.i("Video duration reached ($durationSec s) — advancing to next ad")
                slotTimer = null
                unduckBackgroundAudio()
                signalComplete(assetId)
            }
        }.start()
    }

    // -------------------------------------------------------------------------
    // Preloading — loads the next video into the INACTIVE slot
    // -------------------------------------------------------------------------

    /**
     * Load the next asset into the inactive ExoPlayer slot without starting playback.
     * [onReady] fires once the player has rendered its first frame.
     */
    fun preloadNext(assetId: String, localPath: String?, url: String?, onReady: () -> Unit) {
        val idx = inactiveIndex
        // With no source nothing is loaded and onReady is never called.
        val mediaUri = resolveUri(localPath, url) ?: return
        // Same asset and URI already in the slot: onReady fires without checking the player's
        // buffering state.
        if (mediaUri == mediaUris[idx] && assetIds[idx] == assetId) {
            // Already loaded — signal ready immediately
            onReady()
            return
        }
        assetIds[idx] = assetId
        mediaUris[idx] = mediaUri
        onPreloadReadyCallback = onReady
        val player = ensurePlayer(idx)
        player.setMediaItem(MediaItem.fromUri(mediaUri))
        player.prepare()
        // prepare() still buffers, so the slot can become STATE_READY while paused.
        player.playWhenReady = false  // pause until crossfade starts
    }

    /** Returns true if the inactive slot is loaded and buffered (ready for crossfade). */
    fun isPreloadReady(assetId: String): Boolean {
        val idx = inactiveIndex
        return assetIds[idx] == assetId &&
               exoPlayers[idx]?.playbackState == Player.STATE_READY
    }

    // -------------------------------------------------------------------------
    // Crossfade support
    // -------------------------------------------------------------------------

    /**
     * Start playback of the preloaded slot (inactive) at 0% crossfade, muted.
     * The caller drives [setCrossfadeVolume] and then calls [commitCrossfade]
     * when the transition completes.
     *
     * Returns false if the inactive slot has no player or no loaded asset.
     */
    fun startCrossfade(): Boolean {
        val idx = inactiveIndex
        val player = exoPlayers[idx] ?: return false
        if (assetIds[idx] == null) return false

        duckBackgroundAudio()
        player.volume = 0f
        // The incoming video always starts from its beginning, whatever position preloading left
        // it at.
        player.seekTo(0)
        player.playWhenReady = true
        // The timer is cancelled but not nulled, so an outgoing video that ends during the fade
        // still takes the slot-timer branch above and signals nothing. Its span is reported by
        // commitCrossfade instead.
        slotTimer?.cancel()
        return true
    }

    /**
     * Update incoming (inactive) and outgoing (active) player volumes for crossfade.
     * @param progress 0f → fully outgoing, 1f → fully incoming
     */
    fun setCrossfadeVolume(progress: Float) {
        // Clamped so the two volumes always sum to 1.
        val p = progress.coerceIn(0f, 1f)
        exoPlayers[activeIndex]?.volume = 1f - p
        exoPlayers[inactiveIndex]?.volume = p
    }

    data class CrossfadeResult(
        val outgoingAssetId: String,
        val outgoingStartMs: Long,
        val outgoingEndMs: Long,
    )

    /**
     * Called when the crossfade animation completes.
     * Swaps the active/inactive roles, pauses the old player and starts the slot
     * timer for the newly-active asset.
     *
     * @return the outgoing asset's playback span, or null if its completion was
     *         already signalled or no asset was loaded.
     */
    fun commitCrossfade(newDurationSec: Int): CrossfadeResult? {
        val oldIdx = activeIndex
        val oldAssetId = assetIds[oldIdx]
        val oldStartMs = playbackStartMs
        /**
         * Captured before the reset below, so an outgoing asset whose completion already fired is
         * not reported a second time.
         */
        val oldCompletionAlreadySignaled = completionSignaled

        // Stop and pause the outgoing player
        slotTimer?.cancel(); slotTimer = null
        exoPlayers[oldIdx]?.pause()
        /**
         * The paused player is set back to full volume so its next use does not start muted.
         */
        exoPlayers[oldIdx]?.volume = 1f

        val oldEndMs = System.currentTimeMillis()

        // Swap roles
        activeIndex = 1 - oldIdx
        exoPlayers[activeIndex]?.volume = 1f
        completionSignaled = false
        playbackStartMs = System.currentTimeMillis()

        // Start the slot timer for the newly-active player
        val newAssetId = assetIds[activeIndex]
        /**
         * Without an asset no timer runs, so completion then comes from STATE_ENDED or an error.
         */
        if (newAssetId != null) startSlotTimer(newAssetId, newDurationSec)

        return if (!oldCompletionAlreadySignaled && oldAssetId != null) {
            CrossfadeResult(oldAssetId, oldStartMs, oldEndMs)
        } else null
    }

    // -------------------------------------------------------------------------
    // Image / Web — no ExoPlayer involved
    // -------------------------------------------------------------------------

    fun playImage(assetId: String, durationSec: Int) {
        // Images and web pages stop the active video and restore background audio to normal
        // volume.
        clearVideoPlayback()
        completionSignaled = false
        assetIds[activeIndex] = assetId
        playbackStartMs = System.currentTimeMillis()
        unduckBackgroundAudio()
        slotDurationSec = durationSec
        slotTimer?.cancel()
        slotTimer = object : CountDownTimer(durationSec * 1000L, 1000L) {
            override fun onTick(ms: Long) {}
            override fun onFinish() { slotTimer = null; signalComplete(assetId) }
        }.start()
    }

    fun playWeb(assetId: String, durationSec: Int) {
        clearVideoPlayback()
        completionSignaled = false
        assetIds[activeIndex] = assetId
        playbackStartMs = System.currentTimeMillis()
        unduckBackgroundAudio()
        slotDurationSec = durationSec
        slotTimer?.cancel()
        slotTimer = object : CountDownTimer(durationSec * 1000L, 1000L) {
            override fun onTick(ms: Long) {}
            override fun onFinish() { slotTimer = null; signalComplete(assetId) }
        }.start()
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /** Called after creating the two TextureViews. */
    fun attachSurfaces(front: TextureView, back: TextureView) {
        textureViews[0] = front
        textureViews[1] = back
        // Both players are created here so each is bound to its surface before any preload.
        ensurePlayer(0)
        ensurePlayer(1)
    }

    /** True when background audio is playing. */
    val isBackgroundAudioActive: Boolean get() = isBgAudioPlaying

    private fun ensurePlayer(index: Int): ExoPlayer {
        return exoPlayers[index] ?: run {
            val p = ExoPlayer.Builder(context).build()
            exoPlayers[index] = p
            p.addListener(listenerFor(index))
            // Re-attach the surface if we already have a TextureView for this slot
            textureViews[index]?.let { p.setVideoTextureView(it) }
            p
        }
    }

    private fun resolveUri(localPath: String?, url: String?): Uri? = when {
        // A local file is used only if it exists; otherwise the URL is used, even when localPath
        // was given.
        localPath != null && File(localPath).exists() -> Uri.fromFile(File(localPath))
        url != null -> Uri.parse(url)
        else -> null
    }

    private fun signalComplete(assetId: String) {
        // At most one completion per asset. Each play method resets the flag.
        if (completionSignaled) return
        completionSignaled = true
        val endMs = System.currentTimeMillis()
        onPlaybackComplete(assetId, playbackStartMs, endMs)
    }

    private fun clearVideoPlayback() {
        slotTimer?.cancel(); slotTimer = null
        onReadyCallback = null
        // Only the active slot is cleared; the inactive slot keeps any preloaded media.
        exoPlayers[activeIndex]?.stop()
        exoPlayers[activeIndex]?.clearMediaItems()
        mediaUris[activeIndex] = null
    }

    /** Stop and clear the currently active slot. */
    fun stop() {
        clearVideoPlayback()
    }

    /** Release both ExoPlayer instances, all timers and background audio. */
    fun release() {
        slotTimer?.cancel(); slotTimer = null
        for (i in 0 until 2) {
            exoPlayers[i]?.apply {
                // The surface is detached before release.
                clearVideoTextureView(textureViews[i])
                release()
            }
            // Nulling lets ensurePlayer build a fresh player if the engine is used again.
            exoPlayers[i] = null
        }
        stopBackgroundAudio()
    }
}
