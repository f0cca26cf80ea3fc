/*
 * A single-method callback that receives the raw MotionEvent together with a HandlerHolder.
 */
package com.tencent.turing;

import android.view.MotionEvent;

/**
 * Takes the touches TouchMonitor passes on, on its dispatch thread.
 */
public interface TouchHandler {
    void handleTouch(MotionEvent event, HandlerHolder holder);
}
