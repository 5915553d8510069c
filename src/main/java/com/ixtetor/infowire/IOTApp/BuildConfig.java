package com.ixtetor.infowire.IOTApp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixtetor.infowire.IOTApp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "IOTBox";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "7.0";
}
