/*
 * Fetches the device OAID through OaidSdkLoader, whose callback stores the result in the static
 * oaid field and in shared preferences and reports it. getCachedOaid and getOaid read the field
 * first and the preference cache second. getOaid also returns error-code strings or starts a
 * limited number of new loads. A value only counts as a real id when it is longer than four
 * characters, which rules out the "-2" start value and short failure-code strings.
 */
package com.belmeno.mgpa.oaid;

import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.report.impl.tdm.TDMReport;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

public class OaidHelper {

    /**
     * Preference key under which a successful OAID is cached; reused as the fallback source when a
     * later fetch fails.
     */
    private static final String SP_KEY = "OAID";

    /**
     * Counts loads started by getOaid; it is only ever incremented, so the limit lasts for the
     * life of the process.
     */
    private static int retryCount = 0;

    private static final int MAX_RETRY_COUNT = 3;

    private static String oaid = "-2";

    public static void loadOaid() {
        if (!OaidSdkLoader.isSdkModuleAvailable()) {
            LogUtil.print("the sdk module is missing!");
            return;
        }

        OaidSdkLoader.prepare();

        OaidCallback callback = new OaidCallback() {
            @Override
            public void onResult(int code, String oaidStr) {
                // On success the id is cached in memory and in preferences, so getters find it
                // even after a restart.
                if (code == ErrorCode2.SUCCESS.code) {
                    oaid = oaidStr;
                    SharedPrefUtil.put(OaidHelper.SP_KEY, oaid);
                    //上报OAID
                    TDMReport.getInstance().setDeviceInfo("OAID", oaid);
                } else {
                    LogUtil.debug("get device oaid failed, but try to get it from local sp cache.");
                    String oaidFromLocalSpCache = SharedPrefUtil.get(SP_KEY, null);
                    if (oaidFromLocalSpCache != null) {
                        oaid = oaidFromLocalSpCache;
                        //sp没有加报，获取oaid失败也要上报更新
                        TDMReport.getInstance().setDeviceInfo("OAID", oaid);
                    } else {
                        // With no cached id, the failure code itself is stored; a code such as -1
                        // becomes "-1", length 2, so the getters' length > 4 checks treat it as no
                        // id.
                        oaid = String.valueOf(code);
                    }
                }
            }
        };
        OaidSdkLoader.requestOaid(AppUtil.getAppContext(), callback);
    }

    public static String getCachedOaid() {
        // Returns whatever is held once no real id exists in memory or preferences, which may be
        // "-2" or a failure-code string.
        if (null != oaid && oaid.length() > 4) return oaid;
        String oaidStr = SharedPrefUtil.get(SP_KEY, null);
        if (oaidStr != null && oaidStr.length() > 4) {
            return oaidStr;
        }
        return oaid;
    }

    public static String getOaid() {
        if (null != oaid && oaid.length() > 4) return oaid;
        String oaidStr = SharedPrefUtil.get(SP_KEY, null);
        if (oaidStr != null && oaidStr.length() > 4) {
            return oaidStr;
        } else {
            if (!OaidSdkLoader.isSdkModuleAvailable()) {
                return ErrorCode2.NO_DEVICE_TOKEN_MODULE.getCodeString();
            } else if (!ConfigManager.getInstance().cloudConfig.oaidEnabled) {
                return ErrorCode2.CLOUD_IS_CLOSE.getCodeString();
            } else {
                // After three calls have reached this branch, every later call returns the
                // not-supported code without loading again.
                if (retryCount >= MAX_RETRY_COUNT) {
                    LogUtil.print("trying to get oaid failed for " + MAX_RETRY_COUNT + " times, just return!");
                    return ErrorCode2.VENDOR_NOT_SUPPORT.getCodeString();
                } else {
                    retryCount++;
                    // The new result arrives through the callback; if it has not fired by the time
                    // loadOaid returns, this call returns the previous value.
                    loadOaid();
                }
            }
        }
        return oaid;
    }

}
