/*
 * Builds ScheduleRepository instances for Dagger from five dependency providers. The constructor
 * and create only store the providers, so nothing is resolved until get is called. get pulls one
 * value from each provider and hands them to newInstance, which calls the repository constructor.
 * newInstance can also be called directly with values already in hand, skipping the providers.
 */
package dev.pelnevio.player.feature.scheduler;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.core.network.PelnevioApi;
import dev.pelnevio.player.feature.provisioning.ProvisioningRepository;

import javax.inject.Provider;

public final class ScheduleRepository_Factory implements Factory<ScheduleRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<PelnevioApi> apiProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ProvisioningRepository> provisioningRepoProvider;

  public ScheduleRepository_Factory(Provider<Context> contextProvider,
      Provider<PelnevioApi> apiProvider, Provider<SecurePrefs> prefsProvider,
      Provider<Moshi> moshiProvider, Provider<ProvisioningRepository> provisioningRepoProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.moshiProvider = moshiProvider;
    this.provisioningRepoProvider = provisioningRepoProvider;
  }

  @Override
  public ScheduleRepository get() {
    // Each call reads every provider once and builds a new ScheduleRepository; if a provider
    // throws, the exception leaves get and nothing is built.
    return newInstance(contextProvider.get(), apiProvider.get(), prefsProvider.get(), moshiProvider.get(), provisioningRepoProvider.get());
  }

  public static ScheduleRepository_Factory create(Provider<Context> contextProvider,
      Provider<PelnevioApi> apiProvider, Provider<SecurePrefs> prefsProvider,
      Provider<Moshi> moshiProvider, Provider<ProvisioningRepository> provisioningRepoProvider) {
    return new ScheduleRepository_Factory(contextProvider, apiProvider, prefsProvider, moshiProvider, provisioningRepoProvider);
  }

  /**
   * Argument order follows the ScheduleRepository constructor, which takes api before prefs.
   */
  public static ScheduleRepository newInstance(Context context, PelnevioApi api, SecurePrefs prefs,
      Moshi moshi, ProvisioningRepository provisioningRepo) {
    return new ScheduleRepository(context, api, prefs, moshi, provisioningRepo);
  }
}
