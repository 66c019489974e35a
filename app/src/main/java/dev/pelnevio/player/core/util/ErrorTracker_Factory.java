/*
 * Supplies ErrorTracker objects, which need no dependencies; get() builds a new one on every call.
 */
package dev.pelnevio.player.core.util;

import dagger.internal.Factory;

public final class ErrorTracker_Factory implements Factory<ErrorTracker> {
  @Override
  public ErrorTracker get() {
    return newInstance();
  }

  public static ErrorTracker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ErrorTracker newInstance() {
    return new ErrorTracker();
  }

  /**
   * Holder-class idiom: the JVM creates INSTANCE lazily and thread-safely on the first create()
   * call, and every later call shares it.
   */
  private static final class InstanceHolder {
    private static final ErrorTracker_Factory INSTANCE = new ErrorTracker_Factory();
  }
}
