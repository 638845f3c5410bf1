package bz.kakaduapps.recipesmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "bz.kakaduapps.recipesmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorReleaseServer";
  public static final int VERSION_CODE = 13402;
  public static final String VERSION_NAME = "1.3.4";
  // Fields from build type: release
  public static final Boolean RELEASE_CONFIG = true;
  // Fields from product flavor: flavorReleaseServer
  public static final String BASE_URL = "https://recipes.example/";
}
