package com.ss.baselib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ss.baselib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_GAME = "game";
  public static final String FLAVOR_FULL = "full";
  public static final String FLAVOR_COMBINED = "gameFull";
  public static final String BUILD_TIME = "2024-06-17 17:36:27";
  public static final boolean LOG_ENABLED = false;
  public static final boolean ANALYTICS_ENABLED = false;
  public static final String BUILD_ID = "4287639";
  public static final String VERSION_NAME = "1.0.2.2";
}
