/*
 * Creates TelemetryWorker instances by pairing the Context and WorkerParameters given at call time
 * with an MqttService, TelemetryRepository, SecurePrefs and Moshi taken from providers. It does
 * not implement Factory, because the worker needs those two runtime arguments, so get takes them
 * as parameters.
 */
package dev.pelnevio.player.feature.telemetry;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.squareup.moshi.Moshi;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;

import javax.inject.Provider;

public final class TelemetryWorker_Factory {
  private final Provider<MqttService> mqttProvider;

  private final Provider<TelemetryRepository> telemetryRepoProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<Moshi> moshiProvider;

  public TelemetryWorker_Factory(Provider<MqttService> mqttProvider,
      Provider<TelemetryRepository> telemetryRepoProvider, Provider<SecurePrefs> prefsProvider,
      Provider<Moshi> moshiProvider) {
    this.mqttProvider = mqttProvider;
    this.telemetryRepoProvider = telemetryRepoProvider;
    this.prefsProvider = prefsProvider;
    this.moshiProvider = moshiProvider;
  }

  public TelemetryWorker get(Context context, WorkerParameters params) {
    // Each worker built here reads all four providers again, so whether MqttService or the
    // repository is shared between workers is decided by those providers, not by this class.
    return newInstance(context, params, mqttProvider.get(), telemetryRepoProvider.get(), prefsProvider.get(), moshiProvider.get());
  }

  public static TelemetryWorker_Factory create(Provider<MqttService> mqttProvider,
      Provider<TelemetryRepository> telemetryRepoProvider, Provider<SecurePrefs> prefsProvider,
      Provider<Moshi> moshiProvider) {
    return new TelemetryWorker_Factory(mqttProvider, telemetryRepoProvider, prefsProvider, moshiProvider);
  }

  public static TelemetryWorker newInstance(Context context, WorkerParameters params,
      MqttService mqtt, TelemetryRepository telemetryRepo, SecurePrefs prefs, Moshi moshi) {
    return new TelemetryWorker(context, params, mqtt, telemetryRepo, prefs, moshi);
  }
}
