/*
 * Supplies the app and device facts that the SDK's reports attach, reading stored preferences,
 * build constants, the INI config and the emulator markers in Build.
 */
package com.belmeno.mgpa.toolkit.util;

import android.os.Build;

import com.belmeno.mgpa.BuildConfig;
import com.belmeno.mgpa.config.ConfigManager;

/**
 * What the SDK's reports say about the app and the device.
 */
public class AppDataUtil {

    /** The user's open id as stored under SdkUtil.SP_KEY_USER_OPEN_ID, "" when none is. */
    public static String getOpenId() {
        return SharedPrefUtil.get(SdkUtil.SP_KEY_USER_OPEN_ID, "");
    }

    public static String getSdkTag() {
        return BuildConfig.FLAVOR;
    }

    /** The INI config's debug switch, or the local test-mode file. */
    public static boolean isDebugMode() {
        // Either source being on is enough; the config is checked first.
        return ConfigManager.getInstance().isDebugMode() || SdkUtil.enableTestModeByLocalFile();
    }

    public static boolean isSimulator() {
        // Any one match counts. These are the markers that the stock Android emulator images put
        // in their fingerprint, hardware and model strings.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }
}
