/*
 * Marks an interface Dagger implements to create ScheduleWorker from runtime worker arguments.
 */
package dev.pelnevio.player.feature.scheduler;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ScheduleWorker_AssistedFactory extends WorkerAssistedFactory<ScheduleWorker> {
}
