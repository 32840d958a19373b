package com.pritevo.sdkapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wanka.sanguo.mitu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mitu";
  public static final int VERSION_CODE = 270;
  public static final String VERSION_NAME = "2.7.0";
}
