/*
 * Registers ProvisioningViewModel under its class key in two maps: one maps the class to an
 * instance, the other only records that the key exists.
 */
package dev.pelnevio.player.feature.provisioning;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ProvisioningViewModel_HiltModules {
  private ProvisioningViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ProvisioningViewModel.class)
    public abstract ViewModel binds(ProvisioningViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ProvisioningViewModel.class)
    public static boolean provide() {
      // The value true is only a marker; the entry's class key is what records that this view
      // model has a binding.
      return true;
    }
  }
}
