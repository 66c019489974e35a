package dev.pelnevio.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "dev.pelnevio.player";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0.0";

  public static final String API_BASE_URL = "https://api.signage-host.example";

  public static final String S3_ENDPOINT = "https://storage.signage-host.example";

  public static final String MQTT_BROKER = "tcp://test.mosquitto.org";

  public static final int MQTT_PORT = 1883;
}
