/*
 * Adds PopWorker's assisted factory to a map of worker factories, keyed by the worker's fully
 * qualified class name.
 */
package dev.pelnevio.player.feature.proofofplay;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PopWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("dev.pelnevio.player.feature.proofofplay.PopWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(PopWorker_AssistedFactory factory);
}
