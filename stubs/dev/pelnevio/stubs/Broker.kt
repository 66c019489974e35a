package dev.pelnevio.stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.util.Properties

/**
 * The MQTT broker for runs and tests: the served Moquette broker, embedded in this JVM on
 * 127.0.0.1 at BuildConfig.MQTT_PORT. stubs/hosts points BuildConfig.MQTT_BROKER's host here.
 */
class Broker(private val port: Int = 1883) : AutoCloseable {
    private var server: Server? = null

    fun start(): Broker {
        server = Server().apply {
            startServer(MemoryConfig(Properties().apply {
                setProperty("host", "127.0.0.1")
                setProperty("port", this@Broker.port.toString())
                setProperty("allow_anonymous", "true")
                setProperty("persistence_enabled", "false")
                setProperty("telemetry_enabled", "false")
            }))
        }
        return this
    }

    fun stop() {
        server?.stopServer()
        server = null
    }

    override fun close() = stop()
}
