package dev.pelnevio.player.feature.player;

/**
 * Entry point through which a KioskActivity instance receives all its injected fields.
 */
public interface KioskActivity_GeneratedInjector {
  void injectKioskActivity(KioskActivity activity);
}
