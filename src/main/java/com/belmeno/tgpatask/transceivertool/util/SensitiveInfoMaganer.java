/*
 * Builds a name-to-value map of the requested sensitive fields, taking each one from its
 * collector. Cell fields come from BaseStationManager, Wi-Fi from WifiUtil and the position from
 * LocationUtil's cached string.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.TransceiverManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The sensitive (GDPR) data a task asks for by name in its sensitiveInfo list: "cid" and "dbm"
 * (the serving cell), "wifi" (Wi-Fi details) and "lbs" (the last known position). Each is only
 * collected under its own cloud switch (empty otherwise); other names are ignored.
 */
public class SensitiveInfoMaganer {

    public static HashMap<String, String> getGdprInfo(String[] keys) {
        HashMap<String, String> ret = new HashMap<>();
        for (String key : keys) {
            // Names are trimmed, so " lbs" matches; a name given twice just writes the same entry
            // again.
            String name = key.trim();
            if (name.equals("cid") || name.equals("dbm")) {
                ret.put(name, BaseStationManager.getInstance().getBaseStation().get(name));
            } else if (name.equals("wifi")) {
                // The Wi-Fi map is turned into a JSON object string, so the value is text like the
                // others.
                ret.put(name, new JSONObject(WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext())).toString());
            } else if (name.equals("lbs")) {
                ret.put(name, LocationUtil.getLocation());
            }
        }
        return ret;
    }
}
