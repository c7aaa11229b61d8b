package com.alravik.addons.godot.firebase;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.alravik.addons.godot.firebase";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.0.0";
  public static final int VERSION_CODE = 202103040;
}
