package dev.pelnevio.player.feature.diagnostics;

/**
 * Hilt's activity component implements this to fill the injected fields of the given activity.
 */
public interface DiagnosticsActivity_GeneratedInjector {
  void injectDiagnosticsActivity(DiagnosticsActivity diagnosticsActivity);
}
