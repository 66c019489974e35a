package dev.pelnevio.player.feature.proofofplay

import dev.pelnevio.player.core.data.db.ProofOfPlayDao
import dev.pelnevio.player.core.data.db.entity.ProofOfPlayEntity
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.network.PelnevioApi
import dev.pelnevio.player.core.network.model.Impression
import dev.pelnevio.player.core.network.model.ProofOfPlayBatchRequest
import dev.pelnevio.player.core.network.model.ProofOfPlayRequest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class PopRepository @Inject constructor(
    private val dao: ProofOfPlayDao,
    private val api: PelnevioApi,
    private val prefs: SecurePrefs,
) {
    /**
     * Record a normal playback event to local Room queue (for retry tracking).
     * Also attempts immediate send to backend.
     */
    suspend fun record(
        requestId: String,
        creativeId: Int,
        loopSlotIndex: Int,
        playedAtMs: Long,
        durationExpectedS: Int,
        sourceType: String = "DIRECT",
    ) {
        // always save to local Room queue first for tracking
        val localId = dao.insert(
            ProofOfPlayEntity(
                requestId = requestId,
                creativeId = creativeId,
                loopSlotIndex = loopSlotIndex,
                sourceType = sourceType,
                playedAt = playedAtMs,
                durationExpectedS = durationExpectedS,
            )
        )
        // The row is stored before any network step, so the play is kept when the device is
        // unprovisioned, has no screen id, or the send fails.
        Timber.d("POP recorded locally: requestId=$requestId creativeId=$creativeId slot=$loopSlotIndex duration=${durationExpectedS}s source=$sourceType")

        // ── immediate POST API send ───────────────────────────────────────────
        // Parameters:
        // - requestId: unique ID of this playback
        // - screenId: from device prefs
        // - loopSlotIndex: which slot in rotation
        // - creativeId: played creative
        // - sourceType: defaults to "DIRECT"
        // - durationExpectedS: expected playback duration
        // - playedAt: ISO 8601 UTC timestamp
        if (!prefs.isProvisioned) return
        val screenId = prefs.screenId ?: return
        // A missing or zero screen id skips the immediate send. The row stays unsynced for
        // syncBatch.
        if (screenId == 0) return

        // format to ISO 8601 UTC for POP API
        val playedAtISO = DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(playedAtMs).atOffset(ZoneOffset.UTC)
        )

        try {
            val response = api.sendProofOfPlay(
                ProofOfPlayRequest(
                    requestId          = requestId,
                    screenId           = screenId,
                    loopSlotIndex      = loopSlotIndex,
                    creativeId         = creativeId,
                    sourceType         = sourceType,
                    durationExpectedS  = durationExpectedS,
                    playedAt           = playedAtISO,
                )
            )
            if (response.isSuccessful) {
                // Only a successful or conflicting response marks the row. If the call throws
                // after the server accepted it, the batch resends the same requestId.
                dao.markSynced(listOf(localId), "immediate")
                Timber.i("POP immediately sent and synced: requestId=$requestId (${response.code()})")
            } else if (response.code() == 409) {
                // 409 Conflict means payload mismatch (different fields for same requestId).
                dao.markSynced(listOf(localId), "conflict")
                Timber.e("POP 409 Conflict for requestId=$requestId — payload mismatch! Marking synced to stop retries.")
            } else {
                Timber.w("Immediate POP send response not successful: ${response.code()}")
            }
            // if send fails, it stays in Room as unsynced and is picked up by syncBatch
        } catch (e: Exception) {
            // send failure doesn't throw - record stays in Room for a later batch sync
            Timber.w(e, "Failed to send POP immediately (offline or transient error)")
        }
    }

    /** Flush unsynced records to backend, batching up to proofOfPlayBatchSize per request. */
    suspend fun syncBatch(): Boolean {
        // Nothing is sent or changed while unprovisioned, and the queued rows are kept.
        if (!prefs.isProvisioned) { Timber.d("Skipping POP sync — device not provisioned"); return false }

        val pending = dao.getUnsynced()
        // An empty queue counts as a successful sync.
        if (pending.isEmpty()) { Timber.d("No unsynced POP records"); return true }

        val fmt = DateTimeFormatter.ISO_INSTANT
        var allSuccess = true
        val batchSize = prefs.proofOfPlayBatchSize
        // chunked() throws on a batch size of zero or less. Chunks go out in order, and a break
        // leaves the current chunk and every later one unsynced for the next call.
        for (chunk in pending.chunked(batchSize)) {
            val impressions = chunk.map { r ->
                val playedAtIso = fmt.format(Instant.ofEpochMilli(r.playedAt).atOffset(ZoneOffset.UTC))
                // The 1000L keeps the sum in Long, so a large duration cannot overflow Int. For
                // example, playedAt 0 with 15 s gives 1970-01-01T00:00:15Z.
                val finishedAtIso = fmt.format(
                    Instant.ofEpochMilli(r.playedAt + r.durationExpectedS * 1000L).atOffset(ZoneOffset.UTC)
                )
                Impression(
                    requestId          = r.requestId,
                    loopSlotIndex      = r.loopSlotIndex,
                    creativeId         = r.creativeId,
                    sourceType         = r.sourceType,
                    durationExpectedS  = r.durationExpectedS,
                    playedAt           = playedAtIso,
                    assetId            = r.creativeId.toString(),
                    startedAt          = playedAtIso,
                    endedAt            = finishedAtIso,
                    durationSeconds    = r.durationExpectedS,
                )
            }

            // Batch id is derived from stable record identity (screen + schedule version +
            // first/last played-at) instead of a random UUID, so a retry of the same
            // records reuses the same batch id.
            val batchId = UUID.nameUUIDFromBytes(
                "batch-${prefs.screenId}-${prefs.scheduleVersion}-${chunk.first().playedAt}-${chunk.last().playedAt}"
                    .toByteArray()
            ).toString()

            try {
                val resp = api.sendProofOfPlayBatch(batchId, ProofOfPlayBatchRequest(impressions))
                when {
                    resp.isSuccessful -> {
                        val body = resp.body()
                        dao.markSynced(chunk.map { it.id }, batchId)
                        Timber.i("POP batch synced: received=${body?.received} created=${body?.created} duplicate=${body?.duplicate} batchId=$batchId")
                    }
                    // Clearing provisioning makes later syncBatch calls return false at the
                    // provisioning check until the device is provisioned again. Chunks already
                    // marked synced in this run stay synced.
                    resp.code() == 401 || resp.code() == 403 -> {
                        Timber.e("POP sync auth error ${resp.code()} — triggering re-provisioning")
                        prefs.clearProvisioning()
                        return false
                    }
                    // A conflict does not clear allSuccess, so a run whose only failures are 409s
                    // still returns true.
                    resp.code() == 409 -> {
                        // Mark synced so we don't retry the same mismatch forever.
                        Timber.e("POP batch 409 Conflict batchId=$batchId — marking chunk synced to stop retries")
                        dao.markSynced(chunk.map { it.id }, "batch-conflict")
                    }
                    // Rate-limit and server errors stop the loop without marking anything, so the
                    // same records and batch id are sent again on the next run.
                    resp.code() == 429 || resp.code() in 500..599 -> {
                        Timber.w("POP sync server error ${resp.code()} — will retry")
                        allSuccess = false
                        break
                    }
                    else -> {
                        Timber.e("POP sync failed: ${resp.code()}")
                        allSuccess = false
                        break
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "POP sync network error")
                allSuccess = false
                break
            }
        }
        // This is true only when every chunk was marked synced, either accepted or conflicted.
        return allSuccess
    }

    /** Purge successfully synced records older than maxAgeMs (7 days by default). */
    suspend fun purgeOld(maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000) {
        // Only rows already synced are purged, so unsent plays are never lost to age. The default
        // is 604,800,000 ms.
        dao.purgeSyncedBefore(System.currentTimeMillis() - maxAgeMs)
    }
}
