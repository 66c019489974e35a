package dev.pelnevio.player.core.network;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

public final class TokenRefresher_Factory implements Factory<TokenRefresher> {
  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<PelnevioApi> apiProvider;

  public TokenRefresher_Factory(Provider<SecurePrefs> prefsProvider,
      Provider<PelnevioApi> apiProvider) {
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public TokenRefresher get() {
    // The API is passed as a provider so it is resolved lazily.
    return newInstance(prefsProvider.get(), apiProvider);
  }

  public static TokenRefresher_Factory create(Provider<SecurePrefs> prefsProvider,
      Provider<PelnevioApi> apiProvider) {
    return new TokenRefresher_Factory(prefsProvider, apiProvider);
  }

  /**
   * Takes the provider itself rather than an instance, so this factory never resolves PelnevioApi
   * while building the refresher.
   */
  public static TokenRefresher newInstance(SecurePrefs prefs, Provider<PelnevioApi> api) {
    return new TokenRefresher(prefs, api);
  }
}
