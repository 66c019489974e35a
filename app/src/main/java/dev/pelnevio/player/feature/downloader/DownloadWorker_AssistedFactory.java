/*
 * Dagger implements this interface to build DownloadWorker instances for Hilt's WorkManager
 * integration.
 */
package dev.pelnevio.player.feature.downloader;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface DownloadWorker_AssistedFactory extends WorkerAssistedFactory<DownloadWorker> {
}
