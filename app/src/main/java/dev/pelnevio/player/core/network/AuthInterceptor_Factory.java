/*
 * Builds AuthInterceptor instances for Dagger from two providers, one for SecurePrefs and one for
 * TokenRefresher. get() resolves both providers on every call and hands the results to
 * newInstance, so each call yields a new interceptor.
 */
package dev.pelnevio.player.core.network;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<TokenRefresher> tokenRefresherProvider;

  public AuthInterceptor_Factory(Provider<SecurePrefs> prefsProvider,
      Provider<TokenRefresher> tokenRefresherProvider) {
    this.prefsProvider = prefsProvider;
    this.tokenRefresherProvider = tokenRefresherProvider;
  }

  @Override
  public AuthInterceptor get() {
    return newInstance(prefsProvider.get(), tokenRefresherProvider.get());
  }

  public static AuthInterceptor_Factory create(Provider<SecurePrefs> prefsProvider,
      Provider<TokenRefresher> tokenRefresherProvider) {
    return new AuthInterceptor_Factory(prefsProvider, tokenRefresherProvider);
  }

  /**
   * Usable directly when both dependencies are already in hand, with no provider involved.
   */
  public static AuthInterceptor newInstance(SecurePrefs prefs, TokenRefresher tokenRefresher) {
    return new AuthInterceptor(prefs, tokenRefresher);
  }
}
