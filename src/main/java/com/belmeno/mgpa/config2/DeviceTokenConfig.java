/*
 * Reads two integer flags from a JSON object, using the same defaults as the fields.
 */
package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONObject;

public class DeviceTokenConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_deviceToken";

    public int first = 1;

    public int init = 0;

    public boolean load(JSONObject root) {
        boolean result = false;
        if(root != null) {
            try {
                // If a key is missing, the field falls back to 1 or 0, so a load with an empty
                // object resets both flags to their starting values.
                this.first = root.optInt("first", 1);
                this.init = root.optInt("init", 0);
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

}
