package dev.pelnevio.player.feature.scheduler;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * The Hilt-generated worker factory module for this Worker.
 *
 * <p>This is an internal feature of Hilt, and its target dependency
 * ({@link dev.pelnevio.player.feature.scheduler.ScheduleWorker_AssistedFactory}) should not be used directly.
 */
@dagger.Module
public interface ScheduleWorker_HiltModule {
  /**
   * The key must equal ScheduleWorker's fully qualified class name. If the class is renamed or
   * moved without changing the key, lookup by class name no longer finds this factory.
   */
  @Binds
  @IntoMap
  @StringKey("dev.pelnevio.player.feature.scheduler.ScheduleWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(ScheduleWorker_AssistedFactory factory);
}
