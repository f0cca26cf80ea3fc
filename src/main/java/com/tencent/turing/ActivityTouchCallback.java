/*
 * Receives each touch that a hooked activity's window dispatches, before the activity handles it.
 */
package com.tencent.turing;

import android.app.Activity;
import android.view.MotionEvent;

public interface ActivityTouchCallback {
    void onTouch(Activity activity, MotionEvent event);
}
