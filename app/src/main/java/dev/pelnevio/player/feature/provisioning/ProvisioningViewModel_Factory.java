/*
 * Builds a ProvisioningViewModel from a ProvisioningRepository and secure preferences. get
 * resolves both providers and passes the values to newInstance.
 */
package dev.pelnevio.player.feature.provisioning;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

public final class ProvisioningViewModel_Factory implements Factory<ProvisioningViewModel> {
  private final Provider<ProvisioningRepository> repoProvider;

  private final Provider<SecurePrefs> prefsProvider;

  public ProvisioningViewModel_Factory(Provider<ProvisioningRepository> repoProvider,
      Provider<SecurePrefs> prefsProvider) {
    this.repoProvider = repoProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public ProvisioningViewModel get() {
    // Each call constructs a new view model; the repository and prefs are whatever their providers
    // return at that moment.
    return newInstance(repoProvider.get(), prefsProvider.get());
  }

  public static ProvisioningViewModel_Factory create(Provider<ProvisioningRepository> repoProvider,
      Provider<SecurePrefs> prefsProvider) {
    return new ProvisioningViewModel_Factory(repoProvider, prefsProvider);
  }

  /**
   * Direct construction from values, in the order repo then prefs.
   */
  public static ProvisioningViewModel newInstance(ProvisioningRepository repo, SecurePrefs prefs) {
    return new ProvisioningViewModel(repo, prefs);
  }
}
