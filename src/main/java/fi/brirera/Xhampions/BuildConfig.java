package fi.brirera.Xhampions;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.brirera.Xhampions";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25002;
  public static final String VERSION_NAME = "2.5.2";
}
