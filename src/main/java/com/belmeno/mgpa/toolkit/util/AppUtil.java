/*
 * Stores the application context once init has run and answers package, process, directory,
 * version and manifest questions from it. Every getter reads the shared volatile sAppContext, so
 * the values mean something only after init; before that they fall back to null, "" or false
 * instead of throwing. Process checks use Application.getProcessName on API 28 and up, and
 * otherwise search the ActivityManager's list of running processes.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.io.File;
import java.util.List;

/**
 * Holds the application context that the SDK's start hands in; every getter answers null or an
 * empty value before init.
 */
public class AppUtil {
    /**
     * volatile, so that a context set by init on one thread is seen by getters on other threads.
     */
    private static volatile Context sAppContext = null;

    public static void init(Context context) {
        if (context != null) {
            // The application context is kept rather than the passed one, so an Activity handed in
            // is not held for the life of the process. A context whose getApplicationContext() is
            // null is kept as it is, and a null argument leaves any earlier context in place.
            sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /** The app's external files directory, or its internal one when there is no external storage. */
    public static String getAppExFilesDir() {
        if (sAppContext == null) {
            return "";
        }
        // null means the external storage is unavailable, and then the internal files directory is
        // used.
        File dir = sAppContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = sAppContext.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getGamePackageName() {
        return sAppContext == null ? "" : sAppContext.getPackageName();
    }

    public static String getAPPVersionName() {
        // Before init the context is null and the package name is ""; DeviceUtil catches the
        // resulting failure and the answer is "".
        return DeviceUtil.getAPPVersionName(sAppContext, getGamePackageName());
    }

    /** A string from the application's manifest meta-data, or "" when absent. */
    public static String getMetaString(String key) {
        try {
            // Before init sAppContext is null; the NullPointerException is caught below, so the
            // method answers "" then as well.
            ApplicationInfo info = sAppContext.getPackageManager()
                    .getApplicationInfo(sAppContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                // String.valueOf also covers meta-data declared as numbers or booleans; for
                // example, an integer 5 comes back as "5".
                return String.valueOf(metaData.get(key));
            }
        } catch (Exception e) {
            LogUtil.e("AppUtil", "[getMetaString]: " + e.getMessage());
        }
        return "";
    }

    public static boolean isMainProcess() {
        // Below API 28 and before init, both sides are "", so this answers true.
        return getGamePackageName().equals(getProcessName());
    }

    /** Whether a process of this app named "package:suffix" is running. */
    public static boolean hasChildProcess(String suffix) {
        List<ActivityManager.RunningAppProcessInfo> processes = runningProcesses();
        if (processes != null) {
            // For package com.example and suffix push, this looks for a process named
            // com.example:push; with no list (before init) the answer is false.
            String name = getGamePackageName() + ":" + suffix;
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (name.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        List<ActivityManager.RunningAppProcessInfo> processes = runningProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matching on the pid finds this process's own entry. No match, or no list before
                // init, gives "".
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    private static List<ActivityManager.RunningAppProcessInfo> runningProcesses() {
        if (sAppContext == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) sAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null ? null : am.getRunningAppProcesses();
    }
}
