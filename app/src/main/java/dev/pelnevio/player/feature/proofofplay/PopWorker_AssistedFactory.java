/*
 * Declares the assisted factory that creates PopWorker from runtime arguments.
 */
package dev.pelnevio.player.feature.proofofplay;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PopWorker_AssistedFactory extends WorkerAssistedFactory<PopWorker> {
}
