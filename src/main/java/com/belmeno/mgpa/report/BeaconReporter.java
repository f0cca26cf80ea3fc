/*
 * Routes every SDK event through the static report, which passes it to Reporter unchanged. The
 * named helpers each fix the event for one feature, and reportFileClean builds its own map.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.report.entity.BeaconEvent;

import java.io.File;
import java.util.HashMap;

/**
 * The SDK's features report their events here; each goes to Reporter under its BeaconEvent name.
 */
public class BeaconReporter {

    public static void report(BeaconEvent event, HashMap<String, String> data) {
        Reporter.report(event, data);
    }

    public static void reportAffinity(HashMap<String, String> data) {
        report(BeaconEvent.VMP_THREAD_AFFINITY, data);
    }

    public static void reportThermal(HashMap<String, String> data) {
        report(BeaconEvent.VMP_THERMAL_STATE, data);
    }

    public static void reportUpdate(HashMap<String, String> data) {
        report(BeaconEvent.VMP_IN_GAME_UPDATE, data);
    }

    /** cleanType tells why the file went: "0" overdue, "1" over the space limit. */
    public static void reportFileClean(File file, boolean result, String cleanType) {
        HashMap<String, String> data = new HashMap<>();
        // Only the file's name is sent, not its path; a true result becomes "1" and a false one
        // "0".
        data.put("file_name", file.getName());
        data.put("result", result ? "1" : "0");
        data.put("clean_type", cleanType);
        report(BeaconEvent.VMP_PRE_DOWNLOAD_FILE_CLEAN, data);
    }
}
