/*
 * Reads from one JSON object how many cores there are and two lists of core indexes: one for the
 * game's light threads and one for its other threads. Callers read the values from public fields
 * after load returns true. cores copies a JSON array into an int array of the same length, so an
 * empty array gives an empty list.
 */
package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cores the game's light threads and its other threads are bound to, out of cpuCount cores.
 */
public class ThreadAffinityConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_threadAffinity";

    public int cpuCount;
    public int[] lightThreadCores;
    public int[] threadCores;

    /**
     * cpuCount and both core lists are required; a null root or a missing key returns false.
     */
    public boolean load(JSONObject root) {
        boolean result = false;
        if (root != null) {
            try {
                this.cpuCount = root.getInt("cpuCount");
                this.lightThreadCores = cores(root.getJSONArray("lightThreadCores"));
                this.threadCores = cores(root.getJSONArray("threadCores"));
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Throws through to load's catch when an item cannot be read as an int, so one bad index fails
     * the whole load.
     */
    private static int[] cores(JSONArray array) throws Exception {
        int[] cores = new int[array.length()];
        for (int i = 0; i < cores.length; i++) {
            cores[i] = array.getInt(i);
        }
        return cores;
    }
}
