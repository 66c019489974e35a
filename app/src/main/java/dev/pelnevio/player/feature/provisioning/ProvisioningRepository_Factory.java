/*
 * Builds a ProvisioningRepository from an Android Context, the network API, secure preferences and
 * a location repository. get resolves the four providers in that order and passes the values to
 * newInstance, which calls the constructor. create is the static way to wrap the providers into a
 * factory.
 */
package dev.pelnevio.player.feature.provisioning;

import android.content.Context;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.core.location.LocationRepository;
import dev.pelnevio.player.core.network.PelnevioApi;

import javax.inject.Provider;

public final class ProvisioningRepository_Factory implements Factory<ProvisioningRepository> {
  /**
   * Whatever Context the binding supplies is passed through unchanged; which kind of Context it is
   * depends on that binding.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PelnevioApi> apiProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<LocationRepository> locationRepoProvider;

  public ProvisioningRepository_Factory(Provider<Context> contextProvider,
      Provider<PelnevioApi> apiProvider, Provider<SecurePrefs> prefsProvider,
      Provider<LocationRepository> locationRepoProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.locationRepoProvider = locationRepoProvider;
  }

  @Override
  public ProvisioningRepository get() {
    // Providers are resolved left to right, from context to locationRepo. If one throws, the
    // providers after it are never asked and no repository is created.
    return newInstance(contextProvider.get(), apiProvider.get(), prefsProvider.get(), locationRepoProvider.get());
  }

  public static ProvisioningRepository_Factory create(Provider<Context> contextProvider,
      Provider<PelnevioApi> apiProvider, Provider<SecurePrefs> prefsProvider,
      Provider<LocationRepository> locationRepoProvider) {
    return new ProvisioningRepository_Factory(contextProvider, apiProvider, prefsProvider, locationRepoProvider);
  }

  /**
   * Builds the repository from ready values without providers. Arguments must follow constructor
   * order: context, api, prefs, locationRepo.
   */
  public static ProvisioningRepository newInstance(Context context, PelnevioApi api,
      SecurePrefs prefs, LocationRepository locationRepo) {
    return new ProvisioningRepository(context, api, prefs, locationRepo);
  }
}
