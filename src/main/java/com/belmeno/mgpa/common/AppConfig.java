/*
 * Holds three name constants, all "TGPA", and its private constructor prevents instances;
 * CloudConfigRequest builds its domain key as FILE_PREFIX + "_DOMAIN".
 */
package com.belmeno.mgpa.common;

/**
 * The SDK's names: its folder under the app's files (name), its config file and setting prefix
 * (FILE_PREFIX) and its log tag prefix (LOG_PREFIX).
 */
public final class AppConfig {
    public static final String name = "TGPA";
    public static final String FILE_PREFIX = "TGPA";
    public static final String LOG_PREFIX = "TGPA";

    private AppConfig() {
    }
}
