/*
 * Hands string and map data, whatever their key, to ThreadAffinityManager for thread-id dispatch;
 * float data is ignored.
 */
package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.haptic.ThreadAffinityManager;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

public class ThreadAffinityObserver implements DataObserver {

    private static final String logTag = AppConfig.LOG_PREFIX;

    @Override
    public void onStringData(int key, String message) {
        // Any Throwable, Errors included, is caught and only logged at debug level, so a failing
        // dispatch does not reach the caller.
        try {
            ThreadAffinityManager.getInstance().dispatchTidEvent(key, message);
        } catch (Throwable t) {
            LogUtil.d(logTag, "ThreadAffinityObserver key data run exception.");
        }
    }

    @Override
    public void onFloatData(int key, float[] data) {

    }

    @Override
    public void onMapData(HashMap<String, String> entries) {
        try {
            ThreadAffinityManager.getInstance().dispatchTidMap(entries);
        } catch (Throwable t) {
            LogUtil.d(logTag, "ThreadAffinityObserver map data run exception.");
        }
    }
}
