/*
 * Supplies MqttService instances to Dagger from providers for the Context, SecurePrefs and
 * TelemetryBufferDao. The providers are stored at construction and only read in get, which passes
 * one value from each to newInstance and so to the MqttService constructor. create and the public
 * constructor are equivalent ways to build the factory.
 */
package dev.pelnevio.player.feature.telemetry;

import android.content.Context;

import dagger.internal.Factory;

import dev.pelnevio.player.core.data.db.TelemetryBufferDao;
import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

public final class MqttService_Factory implements Factory<MqttService> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<TelemetryBufferDao> bufferDaoProvider;

  public MqttService_Factory(Provider<Context> contextProvider, Provider<SecurePrefs> prefsProvider,
      Provider<TelemetryBufferDao> bufferDaoProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.bufferDaoProvider = bufferDaoProvider;
  }

  @Override
  public MqttService get() {
    // Every call constructs a new MqttService, reading the three providers in constructor order.
    return newInstance(contextProvider.get(), prefsProvider.get(), bufferDaoProvider.get());
  }

  public static MqttService_Factory create(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<TelemetryBufferDao> bufferDaoProvider) {
    return new MqttService_Factory(contextProvider, prefsProvider, bufferDaoProvider);
  }

  public static MqttService newInstance(Context context, SecurePrefs prefs,
      TelemetryBufferDao bufferDao) {
    return new MqttService(context, prefs, bufferDao);
  }
}
