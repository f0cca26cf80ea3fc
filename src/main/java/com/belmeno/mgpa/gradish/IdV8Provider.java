/*
 * Mirrors the plain ID provider for a V8 UID and XID, which come from separate native calls and
 * are cached in this class's own static fields. The public fetches run the same ordered checks and
 * return the same negative codes. They store the 64-character tail under XIDV8 or UIDV8. Besides
 * the XID version, this class exposes a two-character UID version, and it has no debug call.
 */
package com.belmeno.mgpa.gradish;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

public class IdV8Provider {
    /**
     * Remains null whenever the older-device fallback in getCachedUid applies, because that branch
     * returns the V8 XID instead.
     */
    private static String cachedUid;
    private static String cachedXid;

    /**
     * 获取xid v8 全量
     */
    public static String fetchXidV8Full() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if (!isXidEnabled()) {
            return "-13";
        }
        String xid = getCachedXid(AppUtil.getAppContext());
        if (xid == null) {
            return "-11";
        }
        if (xid.length() != 66) {
            return "-12";
        }
        // These keys differ from the plain provider's XID and UID keys, so values from both
        // providers can sit side by side in preferences.
        SharedPrefUtil.put("XIDV8", xid.substring(2));
        return xid;
    }

    /**
     * On devices older than Android 5.0 without READ_PHONE_STATE, the V8 UID equals the V8 XID.
     * Otherwise it comes from its own native call, made while the class lock is held.
     */
    private static synchronized String getCachedUid(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && DeviceUtil.isLackPermission((Manifest.permission.READ_PHONE_STATE))) {
            return getCachedXid(context);
        } else {
            if (cachedUid == null) {
                cachedUid = MGPANative.yje_v8(context);
            }
            return cachedUid;
        }

    }

    /**
     * 获取xid v8
     */
    public static String fetchXidV8() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if (!isXidEnabled()) {
            return "-13";
        }
        String xid = getCachedXid(AppUtil.getAppContext());
        if (xid == null) {
            return "-11";
        }
        if (xid.length() != 66) {
            return "-12";
        }
        SharedPrefUtil.put("XIDV8", xid.substring(2));
        return xid.substring(2);
    }

    private static synchronized String getCachedXid(Context context) {
        if (cachedXid == null) {
            cachedXid = MGPANative.zkf_v8(context);
        }
        return cachedXid;
    }


    public static String fetchUidV8Full() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if (!isUidEnabled()) {
            return "-13";
        }
        String uid = getCachedUid(AppUtil.getAppContext());
        if (uid == null) {
            return "-11";
        }
        // A bad length is logged with the full value. For example, a 64-character result gives
        // -12, and nothing is written to preferences.
        if (uid.length() != 66) {
            LogUtil.error("UID length is not right, ple check! errorid: " + uid);
            return "-12";
        }
        SharedPrefUtil.put("UIDV8", uid.substring(2));
        return uid;
    }

    public static String fetchUidV8() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if (!isUidEnabled()) {
            return "-13";
        }
        String uid = getCachedUid(AppUtil.getAppContext());
        if (uid == null) {
            return "-11";
        }
        if (uid.length() != 66) {
            LogUtil.error("UID length is not right, ple check! errorid: " + uid);
            return "-12";
        }
        SharedPrefUtil.put("UIDV8", uid.substring(2));
        return uid.substring(2);
    }

    /**
     * A valid 66-character UID yields its first two characters, which are the same ones fetchUidV8
     * removes. Any code from fetchUidV8Full, such as -9, has length 2 and maps to -1.
     */
    public static String getUidVersion() {
        if (AppUtil.getAppContext() == null) {
            return "-2";
        }
        String uid = fetchUidV8Full();
//      uid 版本第一个字节
        if(uid.length() != 66) {
            return "-1";
        }
        return uid.substring(0, 2);

    }

    public static String getXidVersion() {
        if (AppUtil.getAppContext() == null) {
            return "-2";
        }
        String xid = fetchXidV8Full();
//      xid 版本第一个字节
        if(xid.length() != 66) {
            return "-1";
        }
        return xid.substring(0, 2);

    }


    /**
     * Skips the XID cloud switch and the preference write. For a valid value it returns the same
     * 64 characters as fetchXidV8.
     */
    public static String getXidBody() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }

        String xid = getCachedXid(AppUtil.getAppContext());
        if (xid == null) {
            return "-11";
        }

        if (xid.length() != 66) {
            return "-12";
        }

        return xid.substring(2);
    }


    /**
     * Reads the same CloudCtrl switches as the plain provider, so turning XID or UID off disables
     * both versions together.
     */
    private static boolean isXidEnabled() {
        return CloudCtrl.isXidEnabled();
    }

    private static boolean isUidEnabled() {
        return CloudCtrl.isUidEnabled();
    }
}
