/*
 * Parses the reporting endpoint, its timing settings, the scene names and an optional port list
 * from one JSON object.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;

import com.belmeno.mgpa.common.constant.ActionState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfig {
    public String reportDomain;   /** 上报的域名 **/
    public int reportPort; /** 上报的端口 **/
    public int checkTimeout;
    public int connectTimeout;
    public int heartbeatInterval;
    public int liveTimeInBackground;  /** 存活的后台时间 **/
    public String config;
    public int latencyMeasurement;
    public int samplingCount;
    public String startScene;
    public String stopScene;
    public ArrayList<Integer> portList;

    /**
     * parseConfig
     **/
    public boolean load(JSONObject root) {
        // The keys config, reportDomain, reportPort, checkTimeout, connectTimeout and
        // heartbeatInterval are required, in that order. A missing one returns false and leaves
        // the fields read before it already overwritten.
        boolean result = false;
        if(root != null) {
            try {
                this.config = root.getString("config");
                this.reportDomain = root.getString("reportDomain");
                this.reportPort = root.getInt("reportPort");
                this.checkTimeout = root.getInt("checkTimeout");
                this.connectTimeout = root.getInt("connectTimeout");
                this.heartbeatInterval = root.getInt("heartbeatInterval");
                // Optional values default to 30 for the background live time, 120 for latency
                // measurement and 10 for the sampling count.
                this.liveTimeInBackground = root.optInt("liveTimeInBackground", 30);
                // The value is read from the key spelled "latencyMeasurment", so the config must
                // use that spelling or it gets the default.
                this.latencyMeasurement = root.optInt("latencyMeasurment", 120);
                this.samplingCount = root.optInt("samplingCount", 10);
                // The scene defaults come from the ActionState values PLAYING and MAIN_UI.
                this.startScene = root.optString("startScene", ActionState.PLAYING.getValue());
                this.stopScene = root.optString("stopScene", ActionState.MAIN_UI.getValue());
                // If portList is absent, the earlier list, or null, stays in place; only a present
                // array replaces it.
                JSONArray portArray = root.optJSONArray("portList");
                if(portArray != null){
                    portList = new ArrayList<>();
                    for (int i = 0; i < portArray.length(); i++) {
                        // A non-integer element throws here, leaving portList partly filled and
                        // returning false.
                        portList.add(portArray.getInt(i));
                    }
                }
                result = true;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
