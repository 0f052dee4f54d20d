package com.renlalio.mybase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.feisu.mobilelocation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_vivo";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
