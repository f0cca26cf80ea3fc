/*
 * Wraps the OAID SDK behind static calls. isSdkModuleAvailable probes for the SDK's class by name.
 * prepare and requestOaid refer to the SDK's classes directly, so they belong only after that
 * probe returns true. requestOaid turns the SDK's listener answer into an OaidCallback code.
 */
package com.belmeno.mgpa.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import oaidsdk.OaidSdk;

/**
 * The SDK's door to the OAID SDK, an optional module of the app: isSdkModuleAvailable tells
 * whether the app carries it, prepare initialises it, requestOaid asks it for the device's OAID.
 */
public final class OaidSdkLoader {
    private static final String SDK_CLASS = "oaidsdk.OaidSdk";

    private OaidSdkLoader() {
    }

    public static boolean isSdkModuleAvailable() {
        try {
            Class.forName(SDK_CLASS);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void prepare() {
        OaidSdk.init(AppUtil.getAppContext());
    }

    /** A device whose maker service gives no id is answered VENDOR_NOT_SUPPORT. */
    public static void requestOaid(Context context, final OaidCallback callback) {
        OaidSdk.getOaid(context, new OaidSdk.Listener() {
            @Override
            public void onOaid(boolean supported, String oaid) {
                // A supported device that returns a null or empty id is also answered as
                // unsupported.
                if (supported && !TextUtils.isEmpty(oaid)) {
                    callback.onResult(ErrorCode2.SUCCESS.code, oaid);
                } else {
                    LogUtil.debug("oaid sdk: this device gives no oaid.");
                    callback.onResult(ErrorCode2.VENDOR_NOT_SUPPORT.code, null);
                }
            }
        });
    }
}
