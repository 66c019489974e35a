package dev.pelnevio.player.feature.provisioning;

public final class ProvisioningViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProvisioningViewModel keepFieldType;

  /**
   * Must match the Binds module's key name so both map entries refer to the same class.
   */
  public static String lazyClassKeyName = "dev.pelnevio.player.feature.provisioning.ProvisioningViewModel";
}
