package uk.co.beldanor.lib;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.cabbooking";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ycmobile";
  public static final int VERSION_CODE = 167187;
  public static final String VERSION_NAME = "11.54.0";
  public static final String API_URL = System.getProperty("api.url", "https://api.cabservice.example/texitxt/private/");
}
