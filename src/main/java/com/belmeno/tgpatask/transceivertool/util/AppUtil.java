package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The game app's identity, from the context given at init.
 */
public class AppUtil {
    private static Context sContext = null;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getGamePackageName() {
        return sContext == null ? "" : sContext.getPackageName();
    }

    public static String getAPPVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAPPVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo() {
        if (sContext == null) {
            return null;
        }
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (Exception e) {
            LogUtil.e("TGPATask", "get package info failed:" + e.toString());
            return null;
        }
    }
}
