/*
 * Adds the DownloadWorker assisted factory to a map of worker factories keyed by the worker's
 * fully qualified class name, so a lookup by that name finds it.
 */
package dev.pelnevio.player.feature.downloader;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface DownloadWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("dev.pelnevio.player.feature.downloader.DownloadWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      DownloadWorker_AssistedFactory factory);
}
