package com.belmeno.mgpa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated public static final String APPLICATION_ID = "com.belmeno.mgpa";
    public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.mgpa";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "common";
    public static final String PRODUCT_NAME = "tgpa";
    public static final int VERSION_CODE = 406;
    public static final String VERSION_NAME = "4.0.6.5";
    public static final boolean OUTSIDE_COMPANY = false;
    public static final boolean FULL_INTERNATIONAL = false;
    public static final boolean INTERNATIONAL = false;
    public static final boolean COMMON = true;
}
