package jp.draralix.and.program;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.draralix.and.program";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1721;
  public static final String VERSION_NAME = "1.7.2";
}
