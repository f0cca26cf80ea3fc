/*
 * Forwards touch events from wrapped targets to a TouchMonitor, but only for targets whose key is
 * already registered in the monitor's monitors map; onTouch returns false in every case.
 */
package com.tencent.turing;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.turingsmi.sdk.ITuringTouchListener;
import com.tencent.turingsmi.sdk.ITuringTouchWrapper;

class TouchRecorderListener implements ITuringTouchListener {
    final TouchMonitor monitor;

    TouchRecorderListener(TouchMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean onTouch(ITuringTouchWrapper target, View view, MotionEvent event) {
        if (target != null && event != null) {
            String watcherKey = monitor.keyOf(target);
            if (monitor.monitors.containsKey(watcherKey)) {
                monitor.postEvent(watcherKey, event);
            }
        }
        return false;
    }
}
