/*
 * Creates DownloadWorker instances that mix runtime values with injected dependencies. The Context
 * and WorkerParameters come from the caller on each call, while ScheduleRepository,
 * DownloadRepository and SecurePrefs come from stored providers. It implements no Factory
 * interface, because its get() needs arguments.
 */
package dev.pelnevio.player.feature.downloader;

import android.content.Context;

import androidx.work.WorkerParameters;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.feature.scheduler.ScheduleRepository;

import javax.inject.Provider;

public final class DownloadWorker_Factory {
  private final Provider<ScheduleRepository> scheduleRepoProvider;

  private final Provider<DownloadRepository> downloadRepoProvider;

  private final Provider<SecurePrefs> prefsProvider;

  public DownloadWorker_Factory(Provider<ScheduleRepository> scheduleRepoProvider,
      Provider<DownloadRepository> downloadRepoProvider, Provider<SecurePrefs> prefsProvider) {
    this.scheduleRepoProvider = scheduleRepoProvider;
    this.downloadRepoProvider = downloadRepoProvider;
    this.prefsProvider = prefsProvider;
  }

  /**
   * context and params pass straight through. The three providers are resolved on each call, in
   * the order of the constructor's parameters.
   */
  public DownloadWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, scheduleRepoProvider.get(), downloadRepoProvider.get(), prefsProvider.get());
  }

  public static DownloadWorker_Factory create(Provider<ScheduleRepository> scheduleRepoProvider,
      Provider<DownloadRepository> downloadRepoProvider, Provider<SecurePrefs> prefsProvider) {
    return new DownloadWorker_Factory(scheduleRepoProvider, downloadRepoProvider, prefsProvider);
  }

  public static DownloadWorker newInstance(Context context, WorkerParameters params,
      ScheduleRepository scheduleRepo, DownloadRepository downloadRepo, SecurePrefs prefs) {
    return new DownloadWorker(context, params, scheduleRepo, downloadRepo, prefs);
  }
}
