/*
 * Creates ScheduleWorker instances by combining the Context and WorkerParameters passed in at call
 * time with a ScheduleRepository taken from its provider. It does not implement Factory, because
 * two of the three constructor arguments are only known when a worker is requested.
 */
package dev.pelnevio.player.feature.scheduler;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class ScheduleWorker_Factory {
  private final Provider<ScheduleRepository> scheduleRepoProvider;

  public ScheduleWorker_Factory(Provider<ScheduleRepository> scheduleRepoProvider) {
    this.scheduleRepoProvider = scheduleRepoProvider;
  }

  public ScheduleWorker get(Context context, WorkerParameters params) {
    // The repository provider is read once for each worker created.
    return newInstance(context, params, scheduleRepoProvider.get());
  }

  public static ScheduleWorker_Factory create(Provider<ScheduleRepository> scheduleRepoProvider) {
    return new ScheduleWorker_Factory(scheduleRepoProvider);
  }

  public static ScheduleWorker newInstance(Context context, WorkerParameters params,
      ScheduleRepository scheduleRepo) {
    return new ScheduleWorker(context, params, scheduleRepo);
  }
}
