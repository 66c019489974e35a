package dev.pelnevio.player;

/**
 * ActivityC implements this, so MainActivity is injected from an activity-level component.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity MainActivity);
}
