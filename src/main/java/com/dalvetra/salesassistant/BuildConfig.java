package com.dalvetra.salesassistant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvetra.salesassistant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "1.8.1";
  public static final String ENVIRONMENT = "PROD";
  public static final String HOST = "https://small-erp.erp.example/";
  public static final boolean AUTO_UPDATE = true;
  public static final String UPLOAD_DEFAULT_HOST = "https://api.erp.example/erp/iffile";
}
