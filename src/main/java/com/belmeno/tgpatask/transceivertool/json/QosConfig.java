/*
 * Holds QoS detection settings parsed from the qos section, and accepts them only when frequency,
 * timeout and duration fall within fixed bounds.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QosConfig {
    private String securityTokenUrl = "";
    private String qosType = "";
    private boolean detect = false;
    private int detectFreq = 1000;
    private int detectDuration = 5000;
    private int detectTimeout = 200;
    private int detectSync = 0;

    /**
     * Accepted ranges, inclusive: detectFreq 5 to 2000, detectTimeout 100 to 1000, detectDuration
     * 5 to 60000. detectSync is not checked.
     */
    private static final int MIN_WAIT_MS = 5;
    private static final int MAX_DETECE_DUNRATION_MS = 60000;
    private static final int MAX_DETECE_FREQ_MS = 2000;

    private static final int MAX_DETECTE_TIMEOUT_MS = 1000;
    private static final int MIN_DETECTE_TIMEOUT_MS = 100;

    /**
     * securityTokenUrl is reset to the ConfigConsts default on every call, so an absent key
     * reverts it; the other optional fields keep their previous values.
     */
    public boolean parseJson(JSONObject jsonObj) {
        boolean result = false;
        securityTokenUrl = ConfigConsts.SECURITY_TOKEN_URL;
        try {
            if(jsonObj.has("securityTokenUrl")){
                securityTokenUrl = jsonObj.getString("securityTokenUrl");
            }

            if(jsonObj.has("detect")){
                detect = jsonObj.getBoolean("detect");
            }

            if(jsonObj.has("detectFreq")){
                detectFreq = jsonObj.getInt("detectFreq");
            }

            if(jsonObj.has("detectDuration")){
                detectDuration = jsonObj.getInt("detectDuration");
            }

            if(jsonObj.has("detectTimeout")){
                detectTimeout = jsonObj.getInt("detectTimeout");
            }

            if(jsonObj.has("detectSync")){
                detectSync = jsonObj.getInt("detectSync");
            }

            // qosType is the one required key. Without it, a JSONException leaves the result
            // false, though the fields read above stay changed.
            qosType = jsonObj.getString("qosType");

            // Out-of-range values stay stored; only the result is false. Example: detectFreq 3000
            // is above 2000, so this returns false and ControlConfig turns transceiverQos off.
            if(detectFreq > MAX_DETECE_FREQ_MS || detectFreq < MIN_WAIT_MS ||
                    detectTimeout < MIN_DETECTE_TIMEOUT_MS || detectTimeout > MAX_DETECTE_TIMEOUT_MS||
                    detectDuration < MIN_WAIT_MS || detectDuration > MAX_DETECE_DUNRATION_MS){
                result = false;
                LogUtil.e("TGPATask", "云控参数错误");
            }else {
                result = true;
            }
        } catch (JSONException e) {
            LogUtil.e("TGPATask", e.toString());
        }

        return result;
    }

    public String getSecurityTokenUrl(){
        return securityTokenUrl;
    }

    public int getDetectFreq(){
        return detectFreq;
    }

    public int getDetectDuration(){
        return detectDuration;
    }

    public String getQosType(){
        return qosType;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectTimeout(){
        return detectTimeout;
    }

    public int getDetecetSync(){
        return detectSync;
    }
}
