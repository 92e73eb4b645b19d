package com.dorderio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorderio.flyers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dorderioFlyr";
  public static final int VERSION_CODE = 458;
  public static final String VERSION_NAME = "4.6.3";
  public static final String BASE_HTTPS_URL = "https://studio.example/";
}
