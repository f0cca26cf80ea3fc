/*
 * The callback that ViewMonitor calls with each touch on a view it watches.
 */
package com.tencent.turing;

import android.view.MotionEvent;
import android.view.View;

public interface ViewTouchListener {
    void onTouch(View view, MotionEvent event);
}
