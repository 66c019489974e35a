/*
 * Creates a PopWorker from a Context and WorkerParameters supplied by the caller, plus a
 * PopRepository taken from the stored provider.
 */
package dev.pelnevio.player.feature.proofofplay;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class PopWorker_Factory {
  private final Provider<PopRepository> popRepoProvider;

  public PopWorker_Factory(Provider<PopRepository> popRepoProvider) {
    this.popRepoProvider = popRepoProvider;
  }

  /**
   * Only the repository comes from a provider; context and params must be passed in fresh on each
   * call.
   */
  public PopWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, popRepoProvider.get());
  }

  public static PopWorker_Factory create(Provider<PopRepository> popRepoProvider) {
    return new PopWorker_Factory(popRepoProvider);
  }

  public static PopWorker newInstance(Context context, WorkerParameters params,
      PopRepository popRepo) {
    return new PopWorker(context, params, popRepo);
  }
}
