package br.com.renrabex.taxifonecliente.teletaxiPop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.renrabex.taxifonecliente.teletaxiPop";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.66.5";
  public static final int VERSION_CODE = 3665;
}
