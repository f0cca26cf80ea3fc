/*
 * Holds the start and end record strings and the list of callback keys that a JSON object
 * supplies.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordConfig {
    public List<String> callbackKeys = new ArrayList<>();
    /**
     * These defaults apply only until a load succeeds in reading the strings; a load that lacks
     * them sets "" instead.
     */
    public String startRecord = "startRecordString";
    public String endRecord = "endRecordString";

    public String getEndRecord() {
        return endRecord;
    }

    public boolean load(JSONObject root) {
        boolean result = false;
        if(root != null) {
            try {
                this.startRecord = root.optString("startRecordString", "");
                this.endRecord = root.optString("endRecordString", "");

                // If registerCallbackKeys is missing, this throws after both strings have already
                // been replaced, so callbackKeys keeps its old contents and the method returns
                // false.
                JSONArray callbackKeysArray = root.getJSONArray("registerCallbackKeys");
                // Keys replace those of an earlier load.
                this.callbackKeys.clear();
                for (int i = 0; i < callbackKeysArray.length(); i++) {
                    this.callbackKeys.add(callbackKeysArray.getString(i));
                }
                result = true;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the live list that load clears and refills, not a copy.
     */
    public List<String> getCallbackKeys() {
        return callbackKeys;
    }

    public String getStartRecord() {
        return startRecord;
    }
}
