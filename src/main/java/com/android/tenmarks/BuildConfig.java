package com.android.tenmarks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tenmarks.android.ps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplaystore";
  public static final int VERSION_CODE = 244;
  public static final String VERSION_NAME = "4.39";
  public static final String CLEVER_CLIENT_ID = "YOUR_CLEVER_CLIENT_ID";
  public static final String HOST = "https://www.learnapp.example";
  public static final String CLOUD_FRONT_BASE_URL = "assets.learnapp.example";
  public static final String GA_PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
  public static final String BUG_SENSE_ID = "YOUR_BUG_SENSE_ID";
  public static final String ASSETS_ZIP_HASH = "095f44ac50b7da34e830d5eea98fc9bc593cb699";
  public static final String ATTRIBUTIONS_DOC = "tenmarks_math_for_student_android_attributions_document.html";
}
