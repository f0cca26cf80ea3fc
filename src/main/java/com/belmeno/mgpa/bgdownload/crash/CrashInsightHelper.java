/*
 * Keeps one random UUID per process as the crash insight id. init creates it only the first time,
 * and reportException puts it in front of each logged stack trace.
 */
package com.belmeno.mgpa.bgdownload.crash;

import android.app.Application;
import android.util.Log;

import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.UUID;

/**
 * The service's crash insight: an id for this run of the process, which every report carries
 * (crash_insight_id), and the exceptions the service catches, written to the log with that id.
 */
public class CrashInsightHelper {
    private static final String TAG = "MGPA-CrashInsight";
    /**
     * Starts empty; getCrashInsightId returns that until init has run.
     */
    private static volatile String sCrashInsightId = "";

    public static void init(Application application, boolean debug) {
        // The emptiness check keeps the id the same across repeated init calls.
        if (sCrashInsightId.isEmpty()) {
            sCrashInsightId = UUID.randomUUID().toString();
        }
        LogUtil.d(TAG, "[init]: " + sCrashInsightId + " debug: " + debug + " app: " + application);
    }

    public static String getCrashInsightId() {
        return sCrashInsightId;
    }

    public static void reportException(Throwable throwable) {
        LogUtil.e(TAG, "[" + sCrashInsightId + "] " + Log.getStackTraceString(throwable));
    }
}
