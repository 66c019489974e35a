/*
 * Builds a PopRepository from a proof-of-play DAO, the network API and secure preferences. get
 * resolves the three providers and passes their values to newInstance, which calls the
 * constructor. create wraps the providers into a factory.
 */
package dev.pelnevio.player.feature.proofofplay;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.db.ProofOfPlayDao;
import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.core.network.PelnevioApi;

import javax.inject.Provider;

public final class PopRepository_Factory implements Factory<PopRepository> {
  private final Provider<ProofOfPlayDao> daoProvider;

  private final Provider<PelnevioApi> apiProvider;

  private final Provider<SecurePrefs> prefsProvider;

  public PopRepository_Factory(Provider<ProofOfPlayDao> daoProvider,
      Provider<PelnevioApi> apiProvider, Provider<SecurePrefs> prefsProvider) {
    this.daoProvider = daoProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public PopRepository get() {
    // Constructs a new PopRepository on every call; whether the dao, api and prefs are shared
    // between calls depends on what each provider returns.
    return newInstance(daoProvider.get(), apiProvider.get(), prefsProvider.get());
  }

  public static PopRepository_Factory create(Provider<ProofOfPlayDao> daoProvider,
      Provider<PelnevioApi> apiProvider, Provider<SecurePrefs> prefsProvider) {
    return new PopRepository_Factory(daoProvider, apiProvider, prefsProvider);
  }

  /**
   * Builds the repository directly from values without any provider, taking them in constructor
   * order: dao, api, prefs.
   */
  public static PopRepository newInstance(ProofOfPlayDao dao, PelnevioApi api, SecurePrefs prefs) {
    return new PopRepository(dao, api, prefs);
  }
}
