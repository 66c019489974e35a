/*
 * Logs each string the collected flow emits and passes it unchanged to the activity's injectAlert.
 */
package dev.pelnevio.player.feature.player

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class MqttAlertCollector(private val activity: KioskActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Timber.i("KioskActivity received alert from MQTT: $value")

        activity.injectAlert(value)
    }
}
