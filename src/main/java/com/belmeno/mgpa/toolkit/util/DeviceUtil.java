/*
 * Reads device facts from Build, app version data from the PackageManager, a permission's state
 * and whether the active network is Wi-Fi. The version lookups take their context and package name
 * as arguments, while the permission and Wi-Fi checks use AppUtil's stored context, so they give
 * their fallback answers until AppUtil.init has run.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class DeviceUtil {

    public static String getProductBrand() {
        return Build.BRAND;
    }

    public static String getProductManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getProductModel() {
        return Build.MODEL;
    }

    /** -1 when the package is unknown. */
    public static long getAPPVersionCode(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        if (info == null) {
            return -1;
        }
        // getLongVersionCode exists only from API 28; older devices read the int versionCode
        // field, which is widened to the long return type.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** "" when the package is unknown. */
    public static String getAPPVersionName(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details. An unknown package or a null context ends
            // in the catch and gives null.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the app has no context yet or the permission is not granted. */
    public static boolean isLackPermission(String permission) {
        Context context = AppUtil.getAppContext();
        // Checks against this process's own pid and uid, so the answer reflects what the running
        // app holds.
        return context == null
                || context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWifiConnect() {
        Context context = AppUtil.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A connected mobile network, a network that is still connecting, or no network at all
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
