/*
 * Returns 64-character device identifiers, preferring the value saved under a preference key and
 * asking IdV8Provider when the saved value is missing or has any other length.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.gradish.IdV8Provider;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceIds {
    private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    
    public static String getUidV8() {
        String uidV8 = SharedPrefUtil.get("UIDV8", null);
        // Length is the only check: a saved string of exactly 64 characters is returned as is,
        // while one of 63 characters causes a fetch.
        if (uidV8 == null || uidV8.length() != 64) {
            uidV8 = IdV8Provider.fetchUidV8();
        }
        return uidV8;
    }

    public static String getXidV8() {
        String xidV8 = SharedPrefUtil.get("XIDV8", null);
        if (xidV8 == null || xidV8.length() != 64) {
            xidV8 = IdV8Provider.fetchXidV8();
        }
        return xidV8;
    }

    /**
     * Reads the same XIDV8 key as getXidV8 but falls back to getXidBody rather than fetchXidV8.
     */
    public static String getXidFallback() {
        String xidV8 = SharedPrefUtil.get("XIDV8", null);
        if (xidV8 == null || xidV8.length() != 64) {
            xidV8 = IdV8Provider.getXidBody();
        }
        return xidV8;
    }
    
}
