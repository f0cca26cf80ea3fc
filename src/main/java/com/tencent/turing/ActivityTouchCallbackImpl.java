/*
 * Filters hooked touches to the activities TouchMonitor watches. It keys them by the activity's
 * class name, so two instances of one class share a key.
 */
package com.tencent.turing;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Passes a monitored activity's touches to TouchMonitor, keyed by the activity's class name.
 */
class ActivityTouchCallbackImpl implements ActivityTouchCallback {
    final TouchMonitor monitor;

    ActivityTouchCallbackImpl(TouchMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onTouch(Activity activity, MotionEvent event) {
        if (activity != null && event != null) {
            String key = activity.getClass().getName();
            // Touches from activities whose class name has no entry in monitors are dropped.
            if (monitor.monitors.containsKey(key)) {
                monitor.postEvent(key, event);
            }
        }
    }
}
