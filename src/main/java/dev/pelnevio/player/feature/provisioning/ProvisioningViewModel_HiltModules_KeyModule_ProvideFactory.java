package dev.pelnevio.player.feature.provisioning;

import dagger.internal.Factory;

public final class ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the single shared instance. The factory holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProvisioningViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created the first time create() touches this holder, under JVM
   * class-initialization rules.
   */
  private static final class InstanceHolder {
    private static final ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
