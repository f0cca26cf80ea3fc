package com.tencent.tdm;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in, not part of the product: the TDM data SDK (an outside analytics library, not served
 * by Maven Central) that mgpa's TDMReport and tgpatask's ReportBase (by reflection) hand events
 * to, and that the MSDK policy gate (by reflection) initialises and switches. It keeps and logs
 * each event it is given, with its source id, name and data, and each call of initialize and of
 * the device-info and report switches, so a run shows what would have been sent and allowed;
 * device info starts from the device's model and manufacturer.
 */
public final class TDataMaster {

    private static final String TAG = "TDataMaster";
    private static final TDataMaster INSTANCE = new TDataMaster();

    private final String uid = UUID.randomUUID().toString();
    private final Map<String, String> deviceInfo = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    private TDataMaster() {
        deviceInfo.put("Model", Build.MODEL);
        deviceInfo.put("Manufacturer", Build.MANUFACTURER);
    }

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        record("initialize");
    }

    public void enableDeviceInfo(boolean enabled) {
        record("enableDeviceInfo " + enabled);
    }

    public void enableReport(boolean enabled) {
        record("enableReport " + enabled);
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> data) {
        record(srcId + " " + eventName + " " + data);
    }

    public void realTimeReportEvent(int srcId, String eventName, Map<String, String> data, boolean realTime) {
        record(srcId + " " + eventName + " " + data + (realTime ? " (real time)" : ""));
    }

    public void reportBinary(int srcId, String name, byte[] data, int length) {
        record(srcId + " " + name + " " + length + " bytes");
    }

    public String getTDMUID() {
        return uid;
    }

    public synchronized void setDeviceInfo(String key, String value) {
        deviceInfo.put(key, value);
    }

    /** A device-info answer: its value, null when the key is unknown. */
    public static final class StringInfo {
        public final String value;

        StringInfo(String value) {
            this.value = value;
        }
    }

    public synchronized StringInfo getStringDeviceInfo(String key) {
        return new StringInfo(deviceInfo.get(key));
    }

    /** The events and switch calls handed in so far, oldest first. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private synchronized void record(String event) {
        events.add(event);
        Log.i(TAG, event);
    }
}
