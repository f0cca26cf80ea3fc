/*
 * Converts between nullable strings and the text stored in task table columns. A String-to-String
 * map becomes a JSON object's text and back again.
 */
package com.tencent.tkd.downloader.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Text helpers for the task table.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The map as a JSON object; "" for a null or empty map.
     */
    public static String mapToString(Map<String, String> map) {
        // Example: {"a" -> "1"} becomes {"a":"1"}; stringToMap of that text gives the same map
        // back.
        return map == null || map.isEmpty() ? "" : new JSONObject(map).toString();
    }

    /**
     * The reverse of mapToString; an empty map for text that is not a JSON object.
     */
    public static Map<String, String> stringToMap(String s) {
        Map<String, String> map = new HashMap<>();
        // Null or empty text returns the empty map without parsing.
        if (s != null && !s.isEmpty()) {
            try {
                // If parsing fails here, nothing has been added yet, so the caller gets an empty
                // map and the text is logged.
                JSONObject json = new JSONObject(s);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each value is read with getString, so the result always maps String to
                    // String.
                    map.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Logger.log("TKD_DOWN::StringUtils", "not a map: " + s);
            }
        }
        return map;
    }
}
