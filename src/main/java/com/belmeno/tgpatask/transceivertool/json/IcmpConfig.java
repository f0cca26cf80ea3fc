/*
 * Holds ICMP probe settings with built-in defaults; parseJson overrides each one whose key is
 * present.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IcmpConfig {
    private int soTimeout = 500;
    private int sendCount = 1;
    private int sendInterval = 50;
    private int freq = 1000;

    /**
     * Each value is read as a string and converted with Integer.parseInt. A non-integer string
     * throws NumberFormatException, which is not a JSONException and so leaves this method
     * uncaught. Fields set before a failure keep their new values, and no range is checked here.
     */
    public boolean parseJson(JSONObject jsonObj) {
        boolean result;
        try {

            if (jsonObj.has("soTimeout")){
                soTimeout = Integer.parseInt(jsonObj.getString("soTimeout"));
            }
            if (jsonObj.has("sendCount")){
                sendCount = Integer.parseInt(jsonObj.getString("sendCount"));
            }
            if (jsonObj.has("sendInterval")){
                sendInterval = Integer.parseInt(jsonObj.getString("sendInterval"));
            }
            if (jsonObj.has("freq")) {
                freq = Integer.parseInt(jsonObj.getString("freq"));
            }
            result = true;
        }catch (JSONException e){
            LogUtil.e("TGPATask", "[IcmpConfig.parseJson]\n" + e.toString());
            result = false;
        }
        return result;
    }

    public int getSoTimeout(){
        return soTimeout;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public int getFreq() {
        return freq;
    }
}
