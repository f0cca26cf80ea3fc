/*
 * Reads app and display facts from a Context and falls back to empty or zero values instead of
 * throwing. It covers dp-to-pixel conversion, package name, version name and code, and process
 * name. The version lookups share one PackageManager call that turns any failure into null.
 */
package com.tencent.turing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import java.util.List;

public class DeviceInfoUtil2 {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive sizes to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    public static String getAppId(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /**
     * "versionName_versionCode".
     */
    public static String getAppVersion(Context context) {
        // versionName "1.2" with versionCode 5 gives "1.2_5"; without package info it gives "_0".
        return getVersionName(context) + "_" + getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : safeString(info.versionName);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * This process's name, or the package name when the system does not list it.
     */
    public static String getProcessName(Context context) {
        if (context == null) {
            return "";
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or process list skips straight to the package name.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matching by pid picks the entry for the process running this code.
                if (process.pid == Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return context.getPackageName();
    }

    private static PackageInfo packageInfo(Context context) {
        // Catching every exception covers a null context as well as an unknown package, so the
        // version getters need no null check of their own.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
