package com.evvevan.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "siteosapps.messenger.suite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "siteosapps";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.3";
  public static final boolean CHATS_SHOW_DECORATION = Boolean.parseBoolean("false");
}
