/*
 * Runs PopWorker and TelemetryWorker once per call through runWork against a provisioned
 * BackendStandIn. The tests check the batches, heartbeats and inventories the backend received,
 * the proof-of-play and telemetry buffer rows left in Room, and the provisioning state. Where
 * telemetry over MQTT is tested, a local Broker is started and a Paho client subscribes to the
 * device's telemetry topic.
 */
package dev.pelnevio.player.feature.work

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.pelnevio.player.FreshWorkManager
import dev.pelnevio.player.app
import dev.pelnevio.player.core.data.db.entity.ProofOfPlayEntity
import dev.pelnevio.player.database
import dev.pelnevio.player.feature.proofofplay.PopWorker
import dev.pelnevio.player.feature.telemetry.TelemetryWorker
import dev.pelnevio.player.provision
import dev.pelnevio.player.runWork
import dev.pelnevio.stubs.BackendStandIn
import dev.pelnevio.stubs.Broker
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

@RunWith(AndroidJUnit4::class)
class PopAndTelemetryWorkTest {
    @get:Rule val freshWorkManager = FreshWorkManager()
    private val backend = BackendStandIn()
    private val db by lazy { database() }
    private lateinit var screen: BackendStandIn.Screen

    @Before fun setUp() { screen = provision(backend) }
    @After fun stop() = backend.close()

    /**
     * Inserts a row for creative 1; synced defaults to 0, which makes the row unsynced, and
     * playedAt lets a test backdate it.
     */
    private fun play(requestId: String, playedAt: Long = System.currentTimeMillis(), synced: Int = 0) = runBlocking {
        db.proofOfPlayDao().insert(ProofOfPlayEntity(requestId = requestId, creativeId = 1, loopSlotIndex = 0,
            playedAt = playedAt, durationExpectedS = 10, synced = synced))
    }

    private fun syncPlays() = runWork(OneTimeWorkRequest.Builder(PopWorker::class.java).build())
    private fun unsynced() = runBlocking { db.proofOfPlayDao().getUnsynced() }.map { it.requestId }
    private fun telemetry() = runWork(OneTimeWorkRequest.Builder(TelemetryWorker::class.java).build())

    @Test
    fun unsyncedPlaysGoOutInABatchWithAnIdempotencyKeyAndOldSyncedRowsArePurged() {
        play("a"); play("b")
        // 8 × 24 × 3600 × 1000 ms puts this synced row eight days back, old enough to be purged.
        play("old", playedAt = System.currentTimeMillis() - 8L * 24 * 3600 * 1000, synced = 1)
        syncPlays()
        val batch = backend.requests.single { it.path == "/proof-of-play/batch/" }
        assertTrue(batch.getHeader("Idempotency-Key")!!.isNotBlank())
        // Only the two unsynced rows travel, in the single batch.
        assertEquals(2, (backend.batches.single()["impressions"] as List<*>).size)
        assertEquals(emptyList<String>(), unsynced())
        assertTrue(runBlocking { db.proofOfPlayDao().getRecent() }.none { it.requestId == "old" })
        // A follow-up pop_sync run stays queued 300 000 ms, five minutes, out.
        assertEquals(300_000L, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pop_sync").get().single().initialDelayMillis)
    }

    @Test
    fun aConflictIsMarkedAServerErrorWaitsAndAnAuthErrorClearsProvisioning() {
        play("a")
        // A 503 leaves row a unsynced for a later run.
        backend.failNext("proof-of-play/batch", 503)
        syncPlays()
        assertEquals(listOf("a"), unsynced())
        // A 409 tags the row with batchId batch-conflict.
        backend.failNext("proof-of-play/batch", 409)
        syncPlays()
        assertEquals("batch-conflict", runBlocking { db.proofOfPlayDao().getRecent() }.single().batchId)
        play("b")
        // A 401 clears provisioning and leaves the new row b unsynced.
        backend.failNext("proof-of-play/batch", 401)
        syncPlays()
        assertFalse(app.prefs.isProvisioned)
        assertEquals(listOf("b"), unsynced())
    }

    @Test
    fun aHeartbeatIsAcceptedWithTheTrackedErrorsAndInventoryIsReportedOnce() {
        // Logged through Timber so the error tracker holds it for the heartbeat.
        Timber.e("disk almost full")
        telemetry()
        // Two runs give two heartbeats but only one inventory, which leaves inventoryVersion at 1.
        telemetry()
        assertEquals(2, backend.heartbeats.size)
        // The id arrives as a parsed number, so it is compared as an Int.
        assertEquals(screen.id, backend.heartbeats[0]["screen_id"].let { (it as Number).toInt() })
        assertTrue((backend.heartbeats[0]["app_data"] as Map<*, *>)["recent_errors"].toString().contains("disk almost full"))
        assertFalse(app.errorTracker.getErrors().contains("disk almost full"))
        assertEquals(1, backend.inventories.size)
        assertEquals(1, app.prefs.inventoryVersion)
    }

    @Test
    fun telemetryIsPublishedOnTheBrokerAndBufferedWhileItIsAway() {
        val received = CopyOnWriteArrayList<String>()
        val broker = Broker().start()
        val subscriber = MqttClient("tcp://127.0.0.1:1883", "test-subscriber", MemoryPersistence())
        try {
            subscriber.connect()
            subscriber.subscribe("telemetry/${screen.deviceId}") { _, message -> received += String(message.payload) }
            // Runs up to 20 times, 200 ms apart, and stops once the subscriber's callback thread
            // has received a message.
            repeat(20) { if (received.isEmpty()) { telemetry(); Thread.sleep(200) } }
            assertTrue(received.first().contains("\"device_id\":\"${screen.deviceId}\""))

            subscriber.disconnect()
            broker.stop()
            // After the pause, the next run finds the broker gone and must buffer its telemetry in
            // Room.
            Thread.sleep(500)
            telemetry()
            assertTrue(runBlocking { db.telemetryBufferDao().getUnsentCount() } > 0)

            broker.start()
            subscriber.connect()
            subscriber.subscribe("telemetry/${screen.deviceId}") { _, message -> received += String(message.payload) }
            received.clear()
            // Runs up to 30 times, 300 ms apart, and stops once the buffer is empty.
            repeat(30) { if (runBlocking { db.telemetryBufferDao().getUnsentCount() } > 0) { telemetry(); Thread.sleep(300) } }
            assertEquals(0, runBlocking { db.telemetryBufferDao().getUnsentCount() })
            Thread.sleep(300)
            // The buffered rows and the runs that flushed them yield at least two messages.
            assertTrue(received.size >= 2)
        } finally {
            // Wrapped in runCatching because Paho throws if the client is no longer connected.
            runCatching { subscriber.disconnect() }
            broker.stop()
        }
    }

    @Test
    fun aHeartbeatAnswered404ClearsProvisioningAndBroadcastsScreenRemoved() {
        backend.removeScreen(screen.id)
        telemetry()
        assertFalse(app.prefs.isProvisioned)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == TelemetryWorker.ACTION_SCREEN_REMOVED })
    }
}
