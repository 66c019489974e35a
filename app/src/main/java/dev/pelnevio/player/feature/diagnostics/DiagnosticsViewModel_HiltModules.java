/*
 * Registers DiagnosticsViewModel with Hilt's view model map through two Dagger modules.
 * BindsModule maps the class key to the injected instance as a ViewModel, and KeyModule adds the
 * same key to a key set.
 */
package dev.pelnevio.player.feature.diagnostics;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class DiagnosticsViewModel_HiltModules {
  private DiagnosticsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(DiagnosticsViewModel.class)
    public abstract ViewModel binds(DiagnosticsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(DiagnosticsViewModel.class)
    public static boolean provide() {
      // Only the key's presence in the set matters.
      return true;
    }
  }
}
