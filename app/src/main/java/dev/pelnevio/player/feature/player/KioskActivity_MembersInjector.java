/*
 * Fills eight fields of an already constructed KioskActivity instead of building one. The stored
 * providers are not read until injectMembers runs; it then asks each provider for a value and
 * passes it to a static setter that writes one field of the given instance. The static setters can
 * also be called on their own with a ready value, bypassing the providers.
 */
package dev.pelnevio.player.feature.player;

import com.squareup.moshi.Moshi;

import dagger.MembersInjector;

import dev.pelnevio.player.core.data.prefs.SecurePrefs;
import dev.pelnevio.player.feature.downloader.DownloadRepository;
import dev.pelnevio.player.feature.proofofplay.PopRepository;
import dev.pelnevio.player.feature.provisioning.ProvisioningRepository;
import dev.pelnevio.player.feature.scheduler.ScheduleRepository;
import dev.pelnevio.player.feature.telemetry.MqttService;
import dev.pelnevio.player.feature.telemetry.TelemetryRepository;

import javax.inject.Provider;

public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  /**
   * Each field holds a provider, not a value, so constructing this injector resolves no
   * dependency; resolution happens on every injectMembers call.
   */
  private final Provider<ScheduleRepository> scheduleRepoProvider;

  private final Provider<DownloadRepository> downloadRepoProvider;

  private final Provider<PopRepository> popRepoProvider;

  private final Provider<ProvisioningRepository> provisioningRepoProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<TelemetryRepository> telemetryRepoProvider;

  private final Provider<MqttService> mqttServiceProvider;

  /**
   * Stores the eight providers unchanged, with no null check, so a null provider fails only when
   * injectMembers calls get on it.
   */
  public KioskActivity_MembersInjector(Provider<ScheduleRepository> scheduleRepoProvider,
      Provider<DownloadRepository> downloadRepoProvider,
      Provider<PopRepository> popRepoProvider,
      Provider<ProvisioningRepository> provisioningRepoProvider,
      Provider<SecurePrefs> prefsProvider, Provider<Moshi> moshiProvider,
      Provider<TelemetryRepository> telemetryRepoProvider,
      Provider<MqttService> mqttServiceProvider) {
    this.scheduleRepoProvider = scheduleRepoProvider;
    this.downloadRepoProvider = downloadRepoProvider;
    this.popRepoProvider = popRepoProvider;
    this.provisioningRepoProvider = provisioningRepoProvider;
    this.prefsProvider = prefsProvider;
    this.moshiProvider = moshiProvider;
    this.telemetryRepoProvider = telemetryRepoProvider;
    this.mqttServiceProvider = mqttServiceProvider;
  }

  /**
   * Static way to build the injector; it forwards its arguments to the constructor in the same
   * order and adds no logic of its own.
   */
  public static MembersInjector<KioskActivity> create(
      Provider<ScheduleRepository> scheduleRepoProvider,
      Provider<DownloadRepository> downloadRepoProvider,
      Provider<PopRepository> popRepoProvider,
      Provider<ProvisioningRepository> provisioningRepoProvider,
      Provider<SecurePrefs> prefsProvider, Provider<Moshi> moshiProvider,
      Provider<TelemetryRepository> telemetryRepoProvider,
      Provider<MqttService> mqttServiceProvider) {
    return new KioskActivity_MembersInjector(scheduleRepoProvider, downloadRepoProvider, popRepoProvider, provisioningRepoProvider, prefsProvider, moshiProvider, telemetryRepoProvider, mqttServiceProvider);
  }

  @Override
  public void injectMembers(KioskActivity instance) {
    // Each value is fetched and written before the next provider is asked, so if a later provider
    // throws, the fields set earlier stay set and the remaining fields keep their previous values.
    // For example, a failure in the prefs provider leaves scheduleRepo, downloadRepo, popRepo and
    // provisioningRepo written, with prefs, moshi, telemetryRepo and mqttService untouched.
    injectScheduleRepo(instance, scheduleRepoProvider.get());
    injectDownloadRepo(instance, downloadRepoProvider.get());
    injectPopRepo(instance, popRepoProvider.get());
    injectProvisioningRepo(instance, provisioningRepoProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectMoshi(instance, moshiProvider.get());
    injectTelemetryRepo(instance, telemetryRepoProvider.get());
    injectMqttService(instance, mqttServiceProvider.get());
  }

  /**
   * Writes the field directly, so KioskActivity must keep this field non-private and reachable
   * from this package. A second call overwrites the earlier value without any check.
   */
  public static void injectScheduleRepo(KioskActivity instance, ScheduleRepository scheduleRepo) {
    instance.scheduleRepo = scheduleRepo;
  }

  public static void injectDownloadRepo(KioskActivity instance, DownloadRepository downloadRepo) {
    instance.downloadRepo = downloadRepo;
  }

  public static void injectPopRepo(KioskActivity instance, PopRepository popRepo) {
    instance.popRepo = popRepo;
  }

  public static void injectProvisioningRepo(KioskActivity instance,
      ProvisioningRepository provisioningRepo) {
    instance.provisioningRepo = provisioningRepo;
  }

  public static void injectPrefs(KioskActivity instance, SecurePrefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectMoshi(KioskActivity instance, Moshi moshi) {
    instance.moshi = moshi;
  }

  public static void injectTelemetryRepo(KioskActivity instance,
      TelemetryRepository telemetryRepo) {
    instance.telemetryRepo = telemetryRepo;
  }

  /**
   * Last of the eight setters; like the others it accepts whatever value it is given, null
   * included, and assigns it as is.
   */
  public static void injectMqttService(KioskActivity instance, MqttService mqttService) {
    instance.mqttService = mqttService;
  }
}
