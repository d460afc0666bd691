package com.pritezo.fitcloud.sdk.v2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pritezo.fitcloud.sdk.v2";
  public static final String BUILD_TYPE = "release";
}
