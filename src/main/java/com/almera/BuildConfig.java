package com.almera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.linmedia.newstouch.khon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2020051540;
  public static final String VERSION_NAME = "500.8.0";
}
