package dev.pelnevio.player.feature.diagnostics;

public final class DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Referencing the type keeps shrinking from renaming the class away from the key below.
   */
  static DiagnosticsViewModel keepFieldType;

  public static String lazyClassKeyName = "dev.pelnevio.player.feature.diagnostics.DiagnosticsViewModel";
}
