package com.example.youdex;

/**
 * The build constants the Android Gradle plugin would generate; this build is a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.youdex";
}
