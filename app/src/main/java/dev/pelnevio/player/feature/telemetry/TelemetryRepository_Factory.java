/*
 * Supplies TelemetryRepository instances to Dagger from seven dependency providers. Building the
 * factory through create or the constructor only keeps the providers, so no dependency is resolved
 * until get runs. get resolves every provider once and forwards the values through newInstance to
 * the TelemetryRepository constructor.
 */
package dev.pelnevio.player.feature.telemetry;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.core.network.PelnevioApi;
import dev.pelnevio.player.core.util.ErrorTracker;
import dev.pelnevio.player.core.util.NetworkMonitor;
import dev.pelnevio.player.feature.provisioning.ProvisioningRepository;

import javax.inject.Provider;

public final class TelemetryRepository_Factory implements Factory<TelemetryRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<PelnevioApi> apiProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<ProvisioningRepository> provisioningRepoProvider;

  private final Provider<ErrorTracker> errorTrackerProvider;

  private final Provider<Moshi> moshiProvider;

  /**
   * Stores the providers without calling them, so a dependency that is costly or not yet available
   * is not touched until a repository is requested.
   */
  public TelemetryRepository_Factory(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<PelnevioApi> apiProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ProvisioningRepository> provisioningRepoProvider,
      Provider<ErrorTracker> errorTrackerProvider, Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.provisioningRepoProvider = provisioningRepoProvider;
    this.errorTrackerProvider = errorTrackerProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public TelemetryRepository get() {
    // Resolves the providers in the order context, prefs, api, network monitor, provisioning
    // repository, error tracker, Moshi; if any of them throws, no repository is built and the
    // exception propagates out of get.
    return newInstance(contextProvider.get(), prefsProvider.get(), apiProvider.get(), networkMonitorProvider.get(), provisioningRepoProvider.get(), errorTrackerProvider.get(), moshiProvider.get());
  }

  public static TelemetryRepository_Factory create(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<PelnevioApi> apiProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ProvisioningRepository> provisioningRepoProvider,
      Provider<ErrorTracker> errorTrackerProvider, Provider<Moshi> moshiProvider) {
    return new TelemetryRepository_Factory(contextProvider, prefsProvider, apiProvider, networkMonitorProvider, provisioningRepoProvider, errorTrackerProvider, moshiProvider);
  }

  /**
   * Parameter order mirrors the TelemetryRepository constructor, with prefs ahead of api, the
   * reverse of ScheduleRepository_Factory.
   */
  public static TelemetryRepository newInstance(Context context, SecurePrefs prefs, PelnevioApi api,
      NetworkMonitor networkMonitor, ProvisioningRepository provisioningRepo,
      ErrorTracker errorTracker, Moshi moshi) {
    return new TelemetryRepository(context, prefs, api, networkMonitor, provisioningRepo, errorTracker, moshi);
  }
}
