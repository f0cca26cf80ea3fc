/*
 * Runs as an engine Task that forwards touches to a handler that can be swapped, and routes the
 * handler's TouchEvents to the DataCallback given at start. start stores the callback and reports
 * whether one was given. handleTouch forwards only while the task is running and a handler is set,
 * and finish releases the handler and drops the callback. Both references are volatile and are
 * read once into locals, so one touch or result sees a single handler and callback even if they
 * change meanwhile.
 */
package com.tencent.turing;

import android.view.MotionEvent;
import android.view.View;

/**
 * The engine's touch task: while running, hands each touch to its touch handler (TouchTracker or
 * TouchTracker2) and the TouchEvents that come back to the DataCallback it was started with.
 */
public class GestureHost extends Task implements TouchHandler {

    public interface TouchListener {
        void onTouchEvent(TouchEvent event);
    }

    public interface TouchListener2 {
        void onTouch(View view, MotionEvent motionEvent, TouchListener listener, HandlerHolder holder);

        void onRelease();
    }

    private volatile TouchListener2 touchHandler;
    private volatile DataCallback callback;
    /**
     * Every handler shares this one listener; a result that arrives after finish has cleared the
     * callback is dropped.
     */
    private final TouchListener results = new TouchListener() {
        @Override
        public void onTouchEvent(TouchEvent event) {
            DataCallback target = callback;
            if (target != null) {
                target.sendResult(event);
            }
        }
    };

    /**
     * The handler it replaces is released.
     */
    public void setTouchHandler(TouchListener2 handler) {
        TouchListener2 old = touchHandler;
        touchHandler = handler;
        // Setting the same handler again keeps it and does not release it.
        if (old != null && old != handler) {
            old.onRelease();
        }
    }

    /**
     * args[0]: the DataCallback that takes the touch results.
     */
    @Override
    public boolean start(Object... args) {
        // A missing first argument, or one that is not a DataCallback, clears the callback, so
        // start returns false.
        callback = args.length > 0 && args[0] instanceof DataCallback ? (DataCallback) args[0] : null;
        return callback != null;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void finish() {
        setTouchHandler(null);
        callback = null;
    }

    @Override
    public void handleTouch(MotionEvent event, HandlerHolder holder) {
        TouchListener2 handler = touchHandler;
        if (isRunning() && handler != null) {
            // No View is passed, so handlers get only the event, this shared listener and the
            // caller's HandlerHolder.
            handler.onTouch(null, event, results, holder);
        }
    }
}
