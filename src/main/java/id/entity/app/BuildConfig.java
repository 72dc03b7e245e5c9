package id.entity.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.entity.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.6";
  public static final int VERSION_CODE = 6;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
}
