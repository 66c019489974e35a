package dev.pelnevio.player.feature.provisioning

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the provisioning screen leaves composition. */
class ProvisioningScreenDisposable(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Without this, the observer stays registered on lifecycleOwner and keeps receiving events
     * after the screen is gone.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
