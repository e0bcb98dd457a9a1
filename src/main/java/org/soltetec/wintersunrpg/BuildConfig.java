package org.soltetec.wintersunrpg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "org.soltetec.wintersunrpg";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 2132;
  public final static String VERSION_NAME = "2.1.32";
  
  public final static long BUILD_NUMBER=319;
  public final static long BUILD_TIME=1747919179797L;
}
