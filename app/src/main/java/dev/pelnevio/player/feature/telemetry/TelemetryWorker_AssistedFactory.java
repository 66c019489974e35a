/*
 * Marks an interface Dagger implements to build TelemetryWorker from runtime worker arguments.
 */
package dev.pelnevio.player.feature.telemetry;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface TelemetryWorker_AssistedFactory extends WorkerAssistedFactory<TelemetryWorker> {
}
