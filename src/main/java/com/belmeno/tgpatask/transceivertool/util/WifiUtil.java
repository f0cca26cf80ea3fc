/*
 * Builds a map of Wi-Fi fields preset to defaults: empty strength, name and detail, and frequency
 * "2400". It logs an error when the control config marks Wi-Fi collection unavailable; callers get
 * all four keys either way.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;

public class WifiUtil {
    private static final String TAG = "TGPATask";

    /**
     * 获取WIFI信息
     * @param context 系统上下文
     */
    public static HashMap<String, String> getWifiInfo(Context context) {
        HashMap<String, String> ret = new HashMap<>();

        ret.put("strength", "");
        ret.put("name", "");
        ret.put("frequency", "2400");
        ret.put("detail", "");

        if (!TransceiverManager.getInstance().getControlConfig().getWifiAvailable()) {
            LogUtil.e(TAG, "WIFI信息采集模块关闭");
            return ret;
        }

        return ret;
    }
}
