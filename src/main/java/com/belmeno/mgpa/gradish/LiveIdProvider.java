/*
 * Obtains a live-status string from the native library once and caches it. The string is either
 * returned raw or decoded from fixed character positions into a JSON object. fetchLiveInfo relies
 * on fetchLiveId for every precondition. It tells error codes from real results by whether the
 * string parses as an integer.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONObject;

public class LiveIdProvider {
    /**
     * Kept only when the native call returns non-null, and shared by both public methods through
     * loadLiveId.
     */
    private static String cachedLiveId;

    public static String fetchLiveId() {
        if (!MGPANative.tryLoadLibrary()) {
            return "-9";
        }
        if (AppUtil.getAppContext() == null) {
            return "-10";
        }
        if(!isLiveEnabled()) {
            return "-13";
        }
        String liveResult = loadLiveId(AppUtil.getAppContext());
        if(liveResult == null) {
            return "-11";
        }
        // Only an upper bound of 128 characters is enforced. A shorter string passes here even
        // when it is too short for the decoding in fetchLiveInfo.
        if (liveResult.length() > 128) {
            LogUtil.error("Live ID length is not right, ple check! Error Live ID: " + liveResult);
            return "-12";
        }
        return liveResult;
    }

    private static synchronized String loadLiveId(Context context) {
        if (cachedLiveId == null) {
            cachedLiveId = MGPANative.live(context);
        }
        return cachedLiveId;
    }

    public static String fetchLiveInfo() {
        String liveInfo = fetchLiveId();
        // a numeric result is an error code and is returned as is
        String result = liveInfo;
        try {
            Integer.parseInt(liveInfo);
        }catch (Exception e) {
            // Each flag is one character copied from a fixed offset, and the last read ends at 63.
            // A result shorter than 63 characters throws in substring and yields -14.
            JSONObject livejson = new JSONObject();
            try {
                livejson.put("dy_live_exist", liveInfo.substring(22,23));
                livejson.put("dy_living", liveInfo.substring(23,24));
                livejson.put("ks_live_exist", liveInfo.substring(28,29));
                livejson.put("ks_living", liveInfo.substring(29,30));
                // Five characters are read as a base-16 number and stored as a decimal string, so
                // 00064 becomes 100. A non-hex character makes parseInt throw, which also gives
                // -14.
                livejson.put("ks_living_probability", Integer.toString(Integer.parseInt(liveInfo.substring(30,35),16)));
                livejson.put("hy_live_exist", liveInfo.substring(49,50));
                livejson.put("hy_living", liveInfo.substring(50,51));
                livejson.put("douyu_live_exist", liveInfo.substring(55,56));
                livejson.put("douyu_living", liveInfo.substring(56,57));
                livejson.put("bili_live_exist", liveInfo.substring(61,62));
                livejson.put("bili_living", liveInfo.substring(62,63));
                LogUtil.debug("lid result: %s ,lid length: %d ", liveInfo, liveInfo.length());
                LogUtil.debug("live result: %s", livejson.toString());
                result = livejson.toString();
            } catch (Exception e1) {
                LogUtil.error("live result parse exception!");
                result = "-14";
            }
        }
        return result;
    }
    private static boolean isLiveEnabled() {
        return CloudCtrl.isLiveEnabled();
    }

}
