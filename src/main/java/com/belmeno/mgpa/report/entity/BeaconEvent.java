/*
 * Maps each constant to the event name string that getValue returns. The constant names and the
 * strings differ, so a lookup by event name must use getValue, not name().
 */
package com.belmeno.mgpa.report.entity;

/**
 * The SDK's own report events; getValue() is the event name that the report config's keys name.
 */
public enum BeaconEvent {
    VMP_IN_GAME_PRE_DOWNLOAD("TGPA_IN_GAME_PRE_DOWNLOAD"),
    VMP_IN_GAME_UPDATE("TGPA_IN_GAME_UPDATE"),
    VMP_PRE_DOWNLOAD_FILE_CLEAN("TGPA_PRE_DOWNLOAD_FILE_CLEAN"),
    VMP_THREAD_AFFINITY("TGPA_THREAD_AFFINITY"),
    VMP_THERMAL_STATE("TGPA_THERMAL_STATE"),
    VMP_DATA_FORWARD("TGPA_DATA_FORWARD");

    private final String value;

    BeaconEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
