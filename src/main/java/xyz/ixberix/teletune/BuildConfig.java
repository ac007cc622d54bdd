package xyz.ixberix.teletune;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.ixberix.teletune";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "2.0.1";
  public static final int TELEGRAM_API_ID = 0;
  public static final String TELEGRAM_API_HASH = "YOUR_TELEGRAM_API_HASH";
  public static final boolean TELEGRAM_BOT_ALLOWED = false;
}
