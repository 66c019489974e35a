package dev.pelnevio.player;

/**
 * SingletonC implements this, so PelnevioApp is injected from the root singleton component.
 */
public interface PelnevioApp_GeneratedInjector {
  void injectPelnevioApp(PelnevioApp PelnevioApp);
}
