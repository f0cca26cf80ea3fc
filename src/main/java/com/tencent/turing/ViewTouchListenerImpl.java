/*
 * Forwards a touch to TouchMonitor.postEvent only when the view's key is already in the monitor's
 * monitors map. Null views, null events and unknown keys are ignored.
 */
package com.tencent.turing;

import android.view.MotionEvent;
import android.view.View;

/**
 * Passes a monitored view's touches to TouchMonitor, keyed like the view's entry.
 */
class ViewTouchListenerImpl implements ViewTouchListener {
    final TouchMonitor monitor;

    ViewTouchListenerImpl(TouchMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        if (view != null && event != null) {
            String key = monitor.keyOf(view);
            if (monitor.monitors.containsKey(key)) {
                monitor.postEvent(key, event);
            }
        }
    }
}
