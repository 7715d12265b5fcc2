package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.digitoll.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7";
  public static final int VERSION_CODE = 9;
  public static final String DIGITOLL_BACKEND_URL = "https://backend.example/api/";
  public static final String RAZORPAY_KEY_ID = "rzp_test_placeholder";
}
