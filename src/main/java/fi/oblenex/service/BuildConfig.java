package fi.oblenex.service;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "fi.oblenex.service";
    /**
     * SDK version together with its release date.
     */
    public static final String OBLENEX_SDK_VERSION = "2.5.1 (2021-06-15)";
}
