/*
 * Forwards string data whose key the current forward config selects to DataReporter as a one-entry
 * JSON object keyed by the decimal key. Map entries take the same path after their keys are parsed
 * as integers; float data is ignored.
 */
package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.forward.DataReporter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataForwardObserver implements DataObserver {
    private static final String TAG = AppConfig.LOG_PREFIX + "_DataForward";

    @Override
    public void onStringData(int key, String message) {
        // With no forward config nothing is forwarded.
        if (ConfigManager.getInstance().config.dataForwardConfig != null
                && ConfigManager.getInstance().config.dataForwardConfig.isForwardKey(key)) {
            try {
                JSONObject object = new JSONObject();
                // Key 7 with message "abc" gives {"7":"abc"}.
                object.put(String.valueOf(key), message);
                DataReporter.getInstance().report(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onFloatData(int key, float[] data) {

    }
    @Override
    public void onMapData(HashMap<String, String> entries) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            try {
                // A key that is not a decimal integer is logged and skipped; the remaining entries
                // are still handled.
                onStringData(Integer.parseInt(entry.getKey()), entry.getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
