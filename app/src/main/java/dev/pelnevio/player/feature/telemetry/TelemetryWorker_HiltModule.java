package dev.pelnevio.player.feature.telemetry;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * The Hilt-generated worker factory module for this Worker.
 *
 * <p>This is an internal feature of Hilt, and its target dependency
 * ({@link dev.pelnevio.player.feature.telemetry.TelemetryWorker_AssistedFactory}) should not be used directly.
 */
@dagger.Module
public interface TelemetryWorker_HiltModule {
  /**
   * The key must equal TelemetryWorker's fully qualified class name, so it has to be updated
   * whenever that class is renamed or moved.
   */
  @Binds
  @IntoMap
  @StringKey("dev.pelnevio.player.feature.telemetry.TelemetryWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(TelemetryWorker_AssistedFactory factory);
}
