package com.quasavia.app.pilot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quasavia.app.nextGate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nextGate";
  public static final int VERSION_CODE = 192;
  public static final String VERSION_NAME = "1.0.1";
}
