package com.belmeno.tgpatask;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.belmeno.tgpatask";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "common";
  public static final int VERSION_CODE = 135;
  public static final String VERSION_NAME = "1.3.5.2";

  public static final boolean OVERSEA = false;


  public static final boolean FEATURE = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.tgpatask";
}
