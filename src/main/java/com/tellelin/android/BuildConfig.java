package com.tellelin.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.examplecarrier.broadcast.videoinsder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplecarrier";
  public static final int VERSION_CODE = 1123;
  public static final String VERSION_NAME = "3.9.11";
}
