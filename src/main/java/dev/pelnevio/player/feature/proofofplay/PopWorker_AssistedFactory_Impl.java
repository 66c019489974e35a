package dev.pelnevio.player.feature.proofofplay;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Context and params pass straight through. Only PopRepository comes from the dependency graph.
 */
public final class PopWorker_AssistedFactory_Impl implements PopWorker_AssistedFactory {
  private final PopWorker_Factory delegateFactory;

  PopWorker_AssistedFactory_Impl(PopWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PopWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  /**
   * Both create methods wrap one new instance, so every get() on the returned provider yields that
   * same factory.
   */
  public static Provider<PopWorker_AssistedFactory> create(
      PopWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PopWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<PopWorker_AssistedFactory> createFactoryProvider(
      PopWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PopWorker_AssistedFactory_Impl(delegateFactory));
  }
}
