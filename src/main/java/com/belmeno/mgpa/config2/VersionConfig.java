/*
 * Copies the rom and software version strings out of a JSON object.
 */
package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONObject;

public class VersionConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_versionPropertyConfig";

    public String rom;
    public String software;

    public boolean load(JSONObject root) {
        boolean result = false;
        if(root != null) {
            // A missing key yields "" rather than failing, so any non-null root returns true.
            this.rom = root.optString("rom");
            this.software = root.optString("software");
            result = true;
        }
        return result;
    }
}
