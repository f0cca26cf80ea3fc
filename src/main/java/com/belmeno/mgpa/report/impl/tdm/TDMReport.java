/*
 * A singleton that forwards report events, filed under SRC_ID, and device key/value pairs straight
 * to TDataMaster; callers only need getInstance().
 */
package com.belmeno.mgpa.report.impl.tdm;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.tencent.tdm.TDataMaster;

import java.util.HashMap;

/**
 * Report engine "2": hands events and device info to the TDM data SDK.
 */
public class TDMReport {
    private static final String TAG = "[MGPA_Report]|[TDMReport]";
    /** The TDM source id under which the SDK's events are filed. */
    private static final int SRC_ID = 1000;
    private static final TDMReport sInstance = new TDMReport();

    private TDMReport() {
    }

    public static TDMReport getInstance() {
        return sInstance;
    }

    /** Sends the event at once rather than with TDM's next batch. */
    public void reportNow(String eventName, HashMap<String, String> data) {
        // A null map is replaced by an empty one, so the SDK always receives a map. The debug line
        // below follows the hand-off and does not confirm that the event was delivered.
        TDataMaster.getInstance().realTimeReportEvent(SRC_ID, eventName,
                data == null ? new HashMap<String, String>() : data, true);
        LogUtil.debug(TAG + " event: [%s] handed to TDM.", eventName);
    }

    public void setDeviceInfo(String key, String value) {
        TDataMaster.getInstance().setDeviceInfo(key, value);
    }
}
