/*
 * Builds DiagnosticsViewModel for Dagger from eight providers: a Context, SecurePrefs, the
 * proof-of-play, schedule and download repositories, the MqttService and two DAOs. create() wraps
 * the providers in a factory, and get() resolves every provider in a fixed order and passes the
 * results to newInstance, which calls the constructor. Each get() call produces a fresh view
 * model; whether its dependencies are shared rests on how their own providers are bound.
 */
package dev.pelnevio.player.feature.diagnostics;

import android.content.Context;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.db.ProofOfPlayDao;
import dev.pelnevio.player.core.data.db.TelemetryBufferDao;
import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.feature.downloader.DownloadRepository;
import dev.pelnevio.player.feature.proofofplay.PopRepository;
import dev.pelnevio.player.feature.scheduler.ScheduleRepository;
import dev.pelnevio.player.feature.telemetry.MqttService;

import javax.inject.Provider;

public final class DiagnosticsViewModel_Factory implements Factory<DiagnosticsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<PopRepository> popRepoProvider;

  private final Provider<ScheduleRepository> scheduleRepoProvider;

  private final Provider<DownloadRepository> downloadRepoProvider;

  private final Provider<MqttService> mqttServiceProvider;

  private final Provider<TelemetryBufferDao> telemetryDaoProvider;

  private final Provider<ProofOfPlayDao> popDaoProvider;

  /**
   * Only stores the providers; no dependency is created while the factory is built, only when
   * get() runs.
   */
  public DiagnosticsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<PopRepository> popRepoProvider,
      Provider<ScheduleRepository> scheduleRepoProvider,
      Provider<DownloadRepository> downloadRepoProvider,
      Provider<MqttService> mqttServiceProvider,
      Provider<TelemetryBufferDao> telemetryDaoProvider, Provider<ProofOfPlayDao> popDaoProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.popRepoProvider = popRepoProvider;
    this.scheduleRepoProvider = scheduleRepoProvider;
    this.downloadRepoProvider = downloadRepoProvider;
    this.mqttServiceProvider = mqttServiceProvider;
    this.telemetryDaoProvider = telemetryDaoProvider;
    this.popDaoProvider = popDaoProvider;
  }

  @Override
  public DiagnosticsViewModel get() {
    // Arguments are positional, so their order must match newInstance's parameter list. Adding a
    // dependency means editing the fields, the constructor, create(), get() and newInstance
    // together.
    return newInstance(contextProvider.get(), prefsProvider.get(), popRepoProvider.get(), scheduleRepoProvider.get(), downloadRepoProvider.get(), mqttServiceProvider.get(), telemetryDaoProvider.get(), popDaoProvider.get());
  }

  public static DiagnosticsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<PopRepository> popRepoProvider,
      Provider<ScheduleRepository> scheduleRepoProvider,
      Provider<DownloadRepository> downloadRepoProvider,
      Provider<MqttService> mqttServiceProvider,
      Provider<TelemetryBufferDao> telemetryDaoProvider, Provider<ProofOfPlayDao> popDaoProvider) {
    return new DiagnosticsViewModel_Factory(contextProvider, prefsProvider, popRepoProvider, scheduleRepoProvider, downloadRepoProvider, mqttServiceProvider, telemetryDaoProvider, popDaoProvider);
  }

  /**
   * Usable directly when all eight dependencies are already in hand; no provider is involved.
   */
  public static DiagnosticsViewModel newInstance(Context context, SecurePrefs prefs,
      PopRepository popRepo, ScheduleRepository scheduleRepo, DownloadRepository downloadRepo,
      MqttService mqttService, TelemetryBufferDao telemetryDao, ProofOfPlayDao popDao) {
    return new DiagnosticsViewModel(context, prefs, popRepo, scheduleRepo, downloadRepo, mqttService, telemetryDao, popDao);
  }
}
