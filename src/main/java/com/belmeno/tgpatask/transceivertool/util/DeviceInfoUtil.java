/*
 * Two build-property heuristics: an emulator is detected from known fingerprint, model, hardware
 * and product markers, and root from test-keys in the build tags or an su file at any listed path.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.os.Build;

import java.io.File;

/**
 * What the device is: an emulator, a rooted device.
 */
public class DeviceInfoUtil {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/vendor/bin/su", "/su/bin/su"};

    public static boolean isRunningOnEmulator() {
        // Any single marker is enough; all checks are case-sensitive string tests.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.startsWith("sdk");
    }

    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // The first existing path ends the scan with true.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
