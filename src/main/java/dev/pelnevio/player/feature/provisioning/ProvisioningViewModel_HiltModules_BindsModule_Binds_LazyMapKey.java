package dev.pelnevio.player.feature.provisioning;

public final class ProvisioningViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProvisioningViewModel keepFieldType;

  /**
   * Must equal ProvisioningViewModel's fully qualified name to stay matched with that class.
   */
  public static String lazyClassKeyName = "dev.pelnevio.player.feature.provisioning.ProvisioningViewModel";
}
