package dev.pelnevio.player.feature.telemetry;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Forwards create to TelemetryWorker_Factory, which supplies the injected dependencies.
 */
public final class TelemetryWorker_AssistedFactory_Impl implements TelemetryWorker_AssistedFactory {
  private final TelemetryWorker_Factory delegateFactory;

  TelemetryWorker_AssistedFactory_Impl(TelemetryWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TelemetryWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  /**
   * Wraps one Impl in InstanceFactory, so every get() on the returned provider yields that same
   * instance.
   */
  public static Provider<TelemetryWorker_AssistedFactory> create(
      TelemetryWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TelemetryWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same as create, but typed as dagger.internal.Provider for callers that need that type.
   */
  public static dagger.internal.Provider<TelemetryWorker_AssistedFactory> createFactoryProvider(
      TelemetryWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TelemetryWorker_AssistedFactory_Impl(delegateFactory));
  }
}
