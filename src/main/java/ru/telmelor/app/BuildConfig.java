package ru.telmelor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.telmelor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "695";
    public static final int VERSION_CODE = 695;
}
