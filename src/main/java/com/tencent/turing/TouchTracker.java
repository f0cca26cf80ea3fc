/*
 * Turns Android MotionEvents into TouchEvents for a listener and gives each pointer a track id
 * through an id mapper. A down event fires the touch-start notification and arms a single timeout
 * on the handler. Up and cancel events remove pointer ids; once no ids remain, the timeout is
 * cancelled and both flags reset so the next gesture can fire them again. Each move emits one
 * event per active pointer. The two AtomicBooleans keep the notification and the timeout post to
 * once per gesture, even when several pointers go down.
 */
package com.tencent.turing;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class TouchTracker extends BaseTouchHandler {
    private final SequencedQueue pointerTracker =
            new SequencedQueue(null, new SequencedQueue.IdMapper());
    private MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

    /**
     * timeoutScheduled guards the timeout post and callbackFired guards the start notification;
     * both return to false only in resetTimeoutFlags.
     */
    private AtomicBoolean timeoutScheduled = new AtomicBoolean(false);
    private AtomicBoolean callbackFired = new AtomicBoolean(false);
    private SafeTask timeoutTask = new TouchTimeoutTask(this);

    public TouchTracker(ModuleContext ctx, ModuleConfig config) {
        super(ctx, config);
    }

    /**
     * Runs after ids are removed; a non-empty mapper means other pointers are still down, so the
     * gesture and its timeout continue.
     */
    private void resetIfIdle() {
        if (pointerTracker.getIdMapper().size() <= 0) {
            cancelTimeout();
            resetTimeoutFlags();
        }
    }

    /**
     * Only the first down of a gesture passes the compare-and-set, and any earlier post of the
     * task is removed first so just one stays pending. The delay is the builder's maximum
     * duration, or 10000 ms without a builder. With no handler nothing is posted, yet the flag
     * stays set.
     */
    private void scheduleTimeout() {
        if (timeoutScheduled.compareAndSet(false, true)) {
            cancelTimeout();
            long timeoutMillis =
                    getConfig().getBuilder() != null
                            ? getConfig().getBuilder().getMaxDuration()
                            : 10000L;
            if (handlerHolder != null && handlerHolder.getHandler() != null) {
                handlerHolder.getHandler().postDelayed(timeoutTask, timeoutMillis);
            }
        }
    }

    private void cancelTimeout() {
        if (handlerHolder != null && handlerHolder.getHandler() != null) {
            handlerHolder.getHandler().removeCallbacks(timeoutTask);
        }
    }

    private void resetTimeoutFlags() {
        timeoutScheduled.set(false);
        callbackFired.set(false);
    }

    /**
     * Notifies at most once per gesture, and only when the config asks for it.
     */
    private void startRecording() {
        if (getConfig() != null
                && getConfig().shouldNotifyTouchStart()
                && callbackFired.compareAndSet(false, true)) {
            getConfig().notifyTouchStart();
        }
    }

    @Override
    protected void dispatchTouch(MotionEvent event, GestureHost.TouchListener listener) {
        // The action index only identifies the changed pointer for down and up actions, which is
        // why move and cancel loop over all pointers instead.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        // Offset between the screen and view coordinates of the event's first pointer, added to
        // every pointer's view coordinates to place it on screen. For example, rawX 300 with x 100
        // gives 200, so a pointer at view x 50 becomes 250 before dpToPx.
        float rawOffsetX = event.getRawX() - event.getX();
        float rawOffsetY = event.getRawY() - event.getY();
        TouchEvent touch = null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                event.getPointerCoords(pointerIndex, pointerCoords);
                touch =
                        buildTouchEvent(
                                1,
                                dpToPx(pointerCoords.x + rawOffsetX),
                                dpToPx(pointerCoords.y + rawOffsetY),
                                event.getEventTime(),
                                pointerCoords.pressure,
                                pointerCoords.size);
                // These run on every down but act only on the first of a gesture because of their
                // flags.
                startRecording();
                scheduleTimeout();
                dispatchToListener(listener, pointerId, touch);
                break;
            case MotionEvent.ACTION_MOVE:
                dispatchMove(rawOffsetX, rawOffsetY, event, listener);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                event.getPointerCoords(pointerIndex, pointerCoords);
                touch =
                        buildTouchEvent(
                                3,
                                dpToPx(pointerCoords.x + rawOffsetX),
                                dpToPx(pointerCoords.y + rawOffsetY),
                                event.getEventTime(),
                                pointerCoords.pressure,
                                pointerCoords.size);
                // Dispatching before removeId lets the up event carry the pointer's existing track
                // id; removing the id afterwards releases that pointer id from the mapper.
                dispatchToListener(listener, pointerId, touch);
                pointerTracker.getIdMapper().removeId(pointerId);
                resetIfIdle();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends every pointer still down, so each gets its cancel event and its id
                // is removed.
                for (int index = 0; index < event.getPointerCount(); index++) {
                    event.getPointerCoords(index, pointerCoords);
                    touch =
                            buildTouchEvent(
                                    4,
                                    dpToPx(pointerCoords.x + rawOffsetX),
                                    dpToPx(pointerCoords.y + rawOffsetY),
                                    event.getEventTime(),
                                    pointerCoords.pressure,
                                    pointerCoords.size);
                    dispatchToListener(listener, event.getPointerId(index), touch);
                    pointerTracker.getIdMapper().removeId(event.getPointerId(index));
                }
                resetIfIdle();
                break;
            default:
                break;
        }
    }

    private void assignTouchId(int pointerId, TouchEvent touch) {
        touch.trackId = pointerTracker.getIdMapper().getOrAssignId(pointerId);
    }

    private void dispatchToListener(
            GestureHost.TouchListener listener, int pointerId, TouchEvent touch) {
        // With no listener the event is dropped and no track id is assigned, so the mapper never
        // records that pointer.
        if (listener != null) {
            assignTouchId(pointerId, touch);
            listener.onTouchEvent(touch);
        }
    }

    private void dispatchMove(
            float rawOffsetX,
            float rawOffsetY,
            MotionEvent event,
            GestureHost.TouchListener listener) {
        // One move event carries every active pointer, so each gets its own TouchEvent, all with
        // the same event time.
        for (int index = 0; index < event.getPointerCount(); index++) {
            event.getPointerCoords(index, pointerCoords);
            float x = dpToPx(pointerCoords.x + rawOffsetX);
            float y = dpToPx(pointerCoords.y + rawOffsetY);
            TouchEvent touchEvent =
                    buildTouchEvent(
                            2,
                            x,
                            y,
                            event.getEventTime(),
                            pointerCoords.pressure,
                            pointerCoords.size);
            int pointerId = event.getPointerId(index);
            dispatchToListener(listener, pointerId, touchEvent);
        }
    }
}
