/*
 * Maintains a single MQTT client for the device, publishes telemetry to a per-device topic, and
 * passes incoming alert payloads to collectors of alertsFlow. connect tears down any earlier
 * client and builds a new one; each time the broker accepts a connection, including automatic
 * reconnects, the callback subscribes to the device and screen alert topics. publish stores a
 * payload in the local buffer table whenever the client is not connected or publishing throws, and
 * flushBuffer later replays those rows while connected, then prunes the table.
 */
package dev.pelnevio.player.feature.telemetry

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.core.data.db.TelemetryBufferDao
import dev.pelnevio.player.core.data.db.entity.TelemetryBufferEntity
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import timber.log.Timber

@Singleton
class MqttService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: SecurePrefs,
    private val bufferDao: TelemetryBufferDao
) {
    /**
     * Null before the first connect and after disconnect; every caller checks isConnected before
     * publishing or subscribing.
     */
    private var client: MqttAsyncClient? = null
    /**
     * Recomputed on each access, so a device id stored later is picked up; with no id, messages go
     * to "telemetry/unknown".
     */
    private val topic get() = "telemetry/${prefs.deviceId ?: "unknown"}"

    /**
     * tryEmit never suspends the MQTT callback thread: with no collectors a payload is dropped,
     * and once 64 payloads are waiting on slow collectors, further ones are dropped too.
     */
    private val _alertsFlow = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val alertsFlow: SharedFlow<String> = _alertsFlow.asSharedFlow()

    val isConnected: Boolean get() = client?.isConnected == true

    fun connect() {
        // Only a live connection short-circuits; a client that is still connecting is torn down
        // and replaced below.
        if (client?.isConnected == true) return
        
        val deviceId = prefs.deviceId ?: "unknown"
        
        val broker = BuildConfig.MQTT_BROKER
        val port = BuildConfig.MQTT_PORT
        
        try {
            disconnectAndCloseClient()
            val serverUri = "$broker:$port"
            
            client = MqttAsyncClient(
                serverUri,
                "pelnevio-$deviceId",
                MqttDefaultFilePersistence(context.filesDir.resolve("mqtt-persistence").also { it.mkdirs() }.absolutePath)
            )

            val opts = MqttConnectOptions().apply {
                // A clean session means the broker keeps no subscriptions between connections,
                // which is why connectComplete subscribes again every time.
                isCleanSession = true
                keepAliveInterval = 20
                connectionTimeout = 10
                // Lets Paho reconnect by itself after connectionLost, without another call to
                // connect.
                isAutomaticReconnect = true
                // Credentials are applied only when stored; otherwise the connection is made
                // without them.
                prefs.mqttUsername?.let { userName = it }
                prefs.mqttPassword?.let { password = it.toCharArray() }
            }

            client?.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    Timber.i("MQTT connected: $serverURI (reconnect=$reconnect)")
                    subscribeToAlerts()
                }

                override fun connectionLost(cause: Throwable?) {
                    Timber.w(cause, "MQTT connection lost")
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // A null message or payload is ignored; bytes are decoded with the platform
                    // default charset.
                    val payload = message?.payload?.let { String(it) } ?: return
                    Timber.i("MQTT message arrived on topic $topic: $payload")
                    _alertsFlow.tryEmit(payload)
                }

                override fun deliveryComplete(token: org.eclipse.paho.client.mqttv3.IMqttDeliveryToken?) {}
            })

            // Connecting is asynchronous: connect returns before the broker answers, and the
            // listener below only logs the outcome.
            val connectToken = client?.connect(opts)
            connectToken?.actionCallback = object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Timber.i("MQTT initial connection successful: $serverUri")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Timber.e(exception, "MQTT initial connection failed: $serverUri")
                }
            }
            Timber.i("MQTT connecting to $serverUri")
        } catch (e: Exception) {
            Timber.e(e, "MQTT connect failed")
        }
    }

    suspend fun publish(payload: String) {
        // Publishing is asynchronous with QoS 1, so returning means the message was handed to the
        // client, not that the broker acknowledged it.
        if (client?.isConnected == true) {
            try {
                val msg = MqttMessage(payload.toByteArray()).apply { qos = 1 }
                client?.publish(topic, msg)
                return
            } catch (e: Exception) {
                Timber.w(e, "MQTT publish failed, buffering locally")
            }
        }
        // Buffer for later flush
        bufferDao.insert(
            TelemetryBufferEntity(
                payload = payload,
                createdAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun flushBuffer() {
        if (client?.isConnected != true) return
        val unsent = bufferDao.getUnsent()
        if (unsent.isEmpty()) return
        // Collects ids only up to the first failure; the loop breaks there, so that row and any
        // later rows stay unsent for the next flush. Example: with 50 unsent rows and a failure on
        // the 31st, 30 ids are marked sent and 20 remain.
        val sent = mutableListOf<Long>()
        for (event in unsent) {
            try {
                val msg = MqttMessage(event.payload.toByteArray()).apply { qos = 1 }
                client?.publish(topic, msg)
                sent += event.id
            } catch (e: Exception) {
                Timber.w(e, "MQTT flush failed at event ${event.id}")
                break
            }
        }
        if (sent.isNotEmpty()) {
            bufferDao.markSent(sent)
            Timber.i("MQTT flushed ${sent.size} buffered events")
        }
        // Pruning runs on every pass that finds buffered rows while connected, even if nothing was
        // sent in this pass.
        bufferDao.purgeSent()
        bufferDao.trimUnsent(maxEvents = 10_000)
    }

    fun disconnect() = disconnectAndCloseClient()

    private fun subscribeToAlerts() {
        val c = client ?: return
        if (!c.isConnected) return

        val deviceId = prefs.deviceId ?: "unknown"
        val screenId = prefs.screenId
        val topicsToSubscribe = mutableListOf<String>()

        // Subscribe to specific device-level alert topic
        topicsToSubscribe.add("alerts/$deviceId")
        
        // Subscribe to specific screen-level alert topic if applicable
        if (screenId != null && screenId != 0) {
            topicsToSubscribe.add("screens/$screenId/alerts")
        }

        for (t in topicsToSubscribe) {
            try {
                // Each topic is subscribed on its own at QoS 1, so a failure on one is logged and
                // the loop moves on to the next.
                c.subscribe(t, 1, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Timber.i("MQTT successfully subscribed to topic: $t")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Timber.e(exception, "MQTT failed to subscribe to topic: $t")
                    }
                })
            } catch (e: Exception) {
                Timber.e(e, "MQTT subscribe failed for topic: $t")
            }
        }
    }

    private fun disconnectAndCloseClient() {
        // Each step has its own try so that a failing disconnect still lets close run, and the
        // field is cleared in every case, so isConnected reads false afterwards.
        try {
            client?.disconnect()
        } catch (_: Exception) {}
        try {
            client?.close(true)
        } catch (_: Exception) {}
        client = null
    }
}
