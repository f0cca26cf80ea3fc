/*
 * Supplies a UID and an XID string of exactly 66 characters. Each is fetched once from the native
 * library and kept in a static field. When a precondition fails, a short negative-number string is
 * returned instead. Every public fetch runs its checks in a fixed order: library loaded (-9),
 * application context present (-10), cloud switch on (-13), native value non-null (-11), length 66
 * (-12). Full variants return all 66 characters, the others drop the first two, and both store the
 * 64-character tail in shared preferences. The character and version getters build on the full
 * variants and turn any error code into -1.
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

public class IdProvider {
    /**
     * Set only by a non-null native result, so a null result is not kept and the native call is
     * repeated on the next request.
     */
    private static String cachedUid;
    /**
     * Used by every XID path, and also by the UID path on older devices that lack the phone-state
     * permission.
     */
    private static String cachedXid;


    /**
     * 获取xid 全量
     */
    public static String fetchXidFull() {
        // The first failing check decides the code. For example, with the library loaded but the
        // XID switch off, the result is -13 and no native value is computed.
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if(!isXidEnabled()) {
            return "-13";
        }
        String xid = getCachedXid(AppUtil.getAppContext());
        if (xid == null) {
            return "-11";
        }
        if (xid.length() != 66) {
            return "-12";
        }
        // Stores the 64 characters after the first two, while the caller still gets all 66. Each
        // successful call rewrites the same key.
        SharedPrefUtil.put("XID", xid.substring(2));
        return xid;
    }

    /**
     * Below Android 5.0 without READ_PHONE_STATE, the UID falls back to the XID value, so both
     * fetches return the same string and cachedUid stays null. Both getters lock the class, so two
     * threads cannot both start a native call while a field is still null.
     */
    private static synchronized String getCachedUid(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && DeviceUtil.isLackPermission((Manifest.permission.READ_PHONE_STATE))) {
            return getCachedXid(context);
        } else {
            if (cachedUid == null) {
                cachedUid = MGPANative.yje(context);
            }
            return cachedUid;
        }

    }

    /**
     * 获取xid
     */
    public static String fetchXid() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if(!isXidEnabled()) {
            return "-13";
        }
        String xid = getCachedXid(AppUtil.getAppContext());
        if (xid == null) {
            return "-11";
        }
        if (xid.length() != 66) {
            return "-12";
        }
        SharedPrefUtil.put("XID", xid.substring(2));
        // For a valid XID this returns characters 2 through 65, 64 in all, the same value just
        // written to preferences.
        return xid.substring(2);
    }

    private static synchronized String getCachedXid(Context context) {
        if (cachedXid == null) {
            cachedXid = MGPANative.zkf(context);
        }
        return cachedXid;
    }


    public static String fetchUidFull() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if(!isUidEnabled()) {
            return "-13";
        }
        String uid = getCachedUid(AppUtil.getAppContext());
        if (uid == null) {
            return "-11";
        }
        if (uid.length() != 66) {
            // Unlike the XID paths, a UID of the wrong length is logged together with its value
            // before -12 is returned.
            LogUtil.error("UID length is not right, ple check! errorid: " + uid);
            return "-12";
        }
        SharedPrefUtil.put("UID", uid.substring(2));
        return uid;
    }


    /**
     * 获取uid
     */
    public static String fetchUid() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if(!isUidEnabled()) {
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
        SharedPrefUtil.put("UID", uid.substring(2));
        return uid.substring(2);
    }


    /**
     * 获取debug接口信息
     */
    public static synchronized String fetchDebugInfo() {
        // Unlike the ID fetches, this has no context check and caches nothing, so each allowed
        // call goes to the native layer again.
        String debugInfo;
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if(!isDebugEnabled()) {
            return "-13";
        }
        debugInfo = MGPANative.dbg();
        if (debugInfo == null) {
            return "-11";
        }
        return debugInfo;
    }


    public static String getUidFirstChar() {
        if (AppUtil.getAppContext() == null) {
            return "-2";
        }
        //直接调用UID初始化接口
        String uid = fetchUidFull();
        // Any error code from fetchUidFull, such as -13, is shorter than 66 and so becomes -1.
        // Only the missing-context case gives the separate -2.
        if(uid.length() != 66) {
            return "-1";
        }
        return uid.substring(0, 1);
    }

    public static String getUidSecondChar() {
        if (AppUtil.getAppContext() == null) {
            return "-2";
        }
        //直接调用UID初始化接口
        String uid = fetchUidFull();
        if(uid.length() != 66) {
            return "-1";
        }
        return uid.substring(1, 2);
    }


    public static String getXidVersion() {
        if (AppUtil.getAppContext() == null) {
            return "-2";
        }
        String xid = fetchXidFull();
//      xid 版本第一个字节
        if(xid.length() != 66) {
            return "-1";
        }
        // Returns the two characters that fetchXid strips, so for a valid XID this prefix followed
        // by fetchXid's result rebuilds the full value.
        return xid.substring(0, 2);
    }


    /**
     * Runs the same checks as fetchXid except the cloud switch and writes nothing to preferences,
     * so the body is returned even while XID is turned off.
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
     * Each switch is read from CloudCtrl on every call and not kept here, so the next fetch sees
     * any change.
     */
    private static boolean isDebugEnabled() {
        return CloudCtrl.isDebugEnabled();
    }

    private static boolean isXidEnabled() {
        return CloudCtrl.isXidEnabled();
    }

    private static boolean isUidEnabled() {
        return CloudCtrl.isUidEnabled();
    }
}
