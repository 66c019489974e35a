package dev.pelnevio.player.feature.diagnostics;

public final class DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DiagnosticsViewModel keepFieldType;

  /**
   * Must equal DiagnosticsViewModel's fully qualified name, or the lazy key no longer matches.
   */
  public static String lazyClassKeyName = "dev.pelnevio.player.feature.diagnostics.DiagnosticsViewModel";
}
