/*
 * Loads game adaptation settings, in which only gameCode is required and every other field has a
 * default.
 */
package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONObject;

public class GameAdaptionConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_gameAdaption";

    public int apiVersion;
    public int gameCode;
    public String license;
    public int gameCodeQega;
    public int qegaApiVersion;

    public boolean load(JSONObject root){
        boolean result = false;
        if(root != null) {
            try {
                // The defaults are apiVersion 100, license "", gameCodeQega 0 and qegaApiVersion
                // 1.
                this.apiVersion = root.optInt("apiVersion", 100);
                // If gameCode is missing, this throws after apiVersion has already been
                // overwritten, and the method returns false.
                this.gameCode = root.getInt("gameCode");
                this.license = root.optString("license", "");
                this.gameCodeQega = root.optInt("gameCodeQega", 0);
                this.qegaApiVersion = root.optInt("qegaApiVersion", 1);
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
