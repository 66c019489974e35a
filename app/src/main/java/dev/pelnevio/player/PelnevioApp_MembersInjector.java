/*
 * Injects PelnevioApp's workerFactory, prefs and errorTracker fields from three providers. The
 * constructor or create stores the providers. injectMembers then pulls one instance from each
 * provider and passes it to the matching static setter, which assigns the field directly.
 */
package dev.pelnevio.player;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.core.util.ErrorTracker;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PelnevioApp_MembersInjector implements MembersInjector<PelnevioApp> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<ErrorTracker> errorTrackerProvider;

  public PelnevioApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<SecurePrefs> prefsProvider, Provider<ErrorTracker> errorTrackerProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.prefsProvider = prefsProvider;
    this.errorTrackerProvider = errorTrackerProvider;
  }

  public static MembersInjector<PelnevioApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider, Provider<SecurePrefs> prefsProvider,
      Provider<ErrorTracker> errorTrackerProvider) {
    return new PelnevioApp_MembersInjector(workerFactoryProvider, prefsProvider, errorTrackerProvider);
  }

  @Override
  public void injectMembers(PelnevioApp instance) {
    // Fields are set in a fixed order: workerFactory, then prefs, then errorTracker. If a provider
    // throws, the fields after it are never assigned and keep their previous values.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectErrorTracker(instance, errorTrackerProvider.get());
  }

  // Writes the field directly, so PelnevioApp.workerFactory must stay non-private and keep its
  // name. The same applies to prefs and errorTracker below.
  public static void injectWorkerFactory(PelnevioApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  // The provider's scope decides whether this SecurePrefs is the same instance MainActivity
  // receives.
  public static void injectPrefs(PelnevioApp instance, SecurePrefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectErrorTracker(PelnevioApp instance, ErrorTracker errorTracker) {
    instance.errorTracker = errorTracker;
  }
}
