/*
 * Keeps the list of vendor channel names taken from a JSON array.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONArray;

public class VendorChannelConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_vendorChannelControl";

    private ArrayList<String> channels = null;

    /**
     * Returns null until a load succeeds; after that it returns the stored list itself.
     */
    public ArrayList<String> getChannels() {
        return channels;
    }

    /**
     * A null or empty array returns false and keeps the earlier list; otherwise a new list
     * replaces it, with elements in array order.
     */
    public boolean load(JSONArray array) {
        boolean result = false;
        if(array != null && array.length() > 0){
            channels = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                channels.add(array.optString(i));
            }
            result = true;
        }
        return result;
    }
}
