package de.lanrito.huelle;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.lanrito.meet";
  public static final String FLAVOR = "meet";
  public static final int VERSION_CODE = 10001;
  public static final String VERSION_NAME = "1.0.1";
  public static final String HERKUNFT = "https://konferenz.example";
  public static final String START = "/app/meet/";
  public static final String DRAUSSEN = "";
  public static final boolean PUSH = false;
  public static final String APP = "meet";
  public static final String FEED = "https://portal.example/download/android/meet/";
  public static final boolean DIRECT_UPDATES = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "release";
}
