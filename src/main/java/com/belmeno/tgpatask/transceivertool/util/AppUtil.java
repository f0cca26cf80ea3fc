/*
 * Static pass-through to mgpa's AppUtil for init, the game package name and the version name. The
 * version code comes from DeviceUtil for that package, using the app context from mgpa's AppUtil.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.mgpa.toolkit.util.DeviceUtil;

/**
 * The game app's identity, from the context given at init: mgpa's AppUtil holds it.
 */
public class AppUtil {

    public static void init(Context context) {
        com.belmeno.mgpa.toolkit.util.AppUtil.init(context);
    }

    public static String getGamePackageName() {
        return com.belmeno.mgpa.toolkit.util.AppUtil.getGamePackageName();
    }

    public static String getAPPVersionName() {
        return com.belmeno.mgpa.toolkit.util.AppUtil.getAPPVersionName();
    }

    public static int getAPPVersionCode() {
        // The cast narrows DeviceUtil's result to int.
        return (int) DeviceUtil.getAPPVersionCode(com.belmeno.mgpa.toolkit.util.AppUtil.getAppContext(), getGamePackageName());
    }
}
