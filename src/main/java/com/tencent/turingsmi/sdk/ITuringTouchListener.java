/*
 * A callback that receives the wrapper, the view and the event, and returns a boolean.
 */
package com.tencent.turingsmi.sdk;

import android.view.MotionEvent;
import android.view.View;

public interface ITuringTouchListener {
    boolean onTouch(ITuringTouchWrapper target, View view, MotionEvent event);
}
