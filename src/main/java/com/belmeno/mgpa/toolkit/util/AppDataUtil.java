package com.belmeno.mgpa.toolkit.util;

import android.os.Build;

import com.belmeno.mgpa.BuildConfig;

/**
 * What the SDK knows of the app and the device for its reports: the user's open id (as the SDK
 * stored it), the SDK's tag, whether the debug log is on, and whether the device is an emulator.
 */
public class AppDataUtil {

    public static String getOpenId() {
        return SharedPrefUtil.get("TGPAOID", "");
    }

    public static String getSdkTag() {
        return BuildConfig.PRODUCT_NAME + "_" + BuildConfig.FLAVOR;
    }

    public static boolean isDebugMode() {
        return LogUtil.isDebugLogOpen();
    }

    public static boolean isSimulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase();
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || String.valueOf(Build.HARDWARE).contains("goldfish")
                || String.valueOf(Build.HARDWARE).contains("ranchu")
                || String.valueOf(Build.PRODUCT).contains("sdk");
    }
}
