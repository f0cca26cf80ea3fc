/*
 * Wraps a JSON string under the single key "data" and reports it as the data-forward event,
 * through one shared instance.
 */
package com.belmeno.mgpa.forward;

import com.belmeno.mgpa.report.BeaconReporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;

import java.util.HashMap;

/**
 * Reports the game data that the cloud's forward config names, each as its JSON.
 */
public final class DataReporter {
    private static final DataReporter sInstance = new DataReporter();

    private DataReporter() {
    }

    public static DataReporter getInstance() {
        return sInstance;
    }

    public void report(String json) {
        // A new map is made for each call, so reports never share entries.
        HashMap<String, String> data = new HashMap<>();
        data.put("data", json);
        BeaconReporter.report(BeaconEvent.VMP_DATA_FORWARD, data);
    }
}
