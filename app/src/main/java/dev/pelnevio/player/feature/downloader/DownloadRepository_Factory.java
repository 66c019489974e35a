/*
 * Builds DownloadRepository from a Context, the DownloadedAssetDao, SecurePrefs and an
 * OkHttpClient. create() captures the four providers, and get() resolves each one and forwards the
 * instances, in that order, to newInstance, which calls the constructor.
 */
package dev.pelnevio.player.feature.downloader;

import android.content.Context;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.db.DownloadedAssetDao;
import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DownloadRepository_Factory implements Factory<DownloadRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloadedAssetDao> assetDaoProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  /**
   * Only stores the providers; the OkHttpClient and the DAO are not obtained until get() runs.
   */
  public DownloadRepository_Factory(Provider<Context> contextProvider,
      Provider<DownloadedAssetDao> assetDaoProvider, Provider<SecurePrefs> prefsProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.assetDaoProvider = assetDaoProvider;
    this.prefsProvider = prefsProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public DownloadRepository get() {
    // Every call resolves all four providers again, so a new repository is built each time.
    // Whether the client or the DAO is shared rests on their own bindings.
    return newInstance(contextProvider.get(), assetDaoProvider.get(), prefsProvider.get(), httpClientProvider.get());
  }

  public static DownloadRepository_Factory create(Provider<Context> contextProvider,
      Provider<DownloadedAssetDao> assetDaoProvider, Provider<SecurePrefs> prefsProvider,
      Provider<OkHttpClient> httpClientProvider) {
    return new DownloadRepository_Factory(contextProvider, assetDaoProvider, prefsProvider, httpClientProvider);
  }

  public static DownloadRepository newInstance(Context context, DownloadedAssetDao assetDao,
      SecurePrefs prefs, OkHttpClient httpClient) {
    return new DownloadRepository(context, assetDao, prefs, httpClient);
  }
}
