/*
 * Sets MainActivity's prefs field from a SecurePrefs provider. create wraps the provider;
 * injectMembers fetches one SecurePrefs from it and hands it to the static injectPrefs, which
 * assigns the field directly.
 */
package dev.pelnevio.player;

import dagger.MembersInjector;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SecurePrefs> prefsProvider;

  public MainActivity_MembersInjector(Provider<SecurePrefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<SecurePrefs> prefsProvider) {
    return new MainActivity_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get is called on every injection, so whether each call yields the same SecurePrefs depends
    // on how the provider's binding is scoped.
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectPrefs(MainActivity instance, SecurePrefs prefs) {
    instance.prefs = prefs;
  }
}
