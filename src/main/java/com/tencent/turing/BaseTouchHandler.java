/*
 * Filters touch events to the pointers that first went down inside a configured monitor view's
 * on-screen bounds, and hands those events to the subclass's dispatchTouch. onTouch stores the
 * holder, asks shouldHandleEvent, and then dispatches; any Throwable is passed to the module
 * context's exception handler. A copy-on-write set of pointer ids carries tracking from one event
 * to the next: a down inside the area adds an id, moves pass only for tracked ids, and up-type
 * actions remove them. Subclasses use buildTouchEvent and dpToPx to turn events into records.
 */
package com.tencent.turing;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseTouchHandler implements GestureHost.TouchListener2 {

    private ModuleConfig config;
    private ModuleContext mModuleContext;
    /**
     * Ids of pointers whose down landed inside the monitor area, shared across calls to
     * shouldHandleEvent so that later moves and ups of the same pointer can be matched.
     */
    private Set<Integer> activePointerIds = new CopyOnWriteArraySet<>();
    /**
     * Set on every onTouch call before dispatch, so dispatchTouch sees the holder that came with
     * the current event.
     */
    protected HandlerHolder handlerHolder;
    /**
     * Screen bounds of the monitor view, measured on the first down that finds it with zero width
     * or height and reused while both stay positive.
     */
    private Rect monitorRect = new Rect();

    public BaseTouchHandler(ModuleContext moduleContext, ModuleConfig config) {
        this.mModuleContext = moduleContext;
        this.config = config;
    }

    protected ModuleContext getModuleContext() {
        return mModuleContext;
    }

    protected ModuleConfig getConfig() {
        return config;
    }

    protected float dpToPx(float dp) {
        float ret;
        // Without a context the value is returned unconverted, e.g. 8 dp comes back as 8.
        if (getModuleContext() != null && getModuleContext().getContext() != null) {
            ret = DeviceInfoUtil2.dip2px(getModuleContext().getContext(), dp);
        } else {
            ret = dp;
        }
        return ret;
    }

    protected TouchEvent buildTouchEvent(int eventSource,
                                         float rawX,
                                         float rawY,
                                         long timeStamp,
                                         float x,
                                         float y) {
        TouchEvent evt = new TouchEvent();
        evt.source = eventSource;
        // Raw screen coordinates are kept only when the builder reports isNeedPstn; otherwise NaN
        // marks them absent, while view-relative x and y are always stored.
        if (config != null && config.getBuilder().isNeedPstn()) {
            evt.rawX = rawX;
            evt.rawY = rawY;
        } else {
            evt.rawX = Float.NaN;
            evt.rawY = Float.NaN;
        }
        evt.eventTime = timeStamp;

        evt.x = x;
        evt.y = y;
        return evt;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onTouch(View view, MotionEvent motionEvent, GestureHost.TouchListener listener, HandlerHolder holder) {
        handlerHolder = holder;
        if (shouldHandleEvent(motionEvent)) {
            try {
                // Throwables from the subclass are reported under the tag "handleTouch" rather
                // than propagated to the caller's touch handling.
                dispatchTouch(motionEvent, listener);
            } catch (Throwable t) {
                getModuleContext().getExceptionHandler().handleCatchException(t, "handleTouch");
            }
            return;
        }
    }

    private boolean shouldHandleEvent(MotionEvent event) {
        boolean result;
        if (event == null) {
            return false;
        }
        // without a monitor view every event is handled
        if (getConfig() == null || getConfig().getBuilder() == null)
            return true;
        View monitorView = getConfig().getBuilder().getMonitorView();
        if (monitorView == null)
            return true;

        // For POINTER_DOWN and POINTER_UP the action index names the pointer that changed; for
        // MOVE it is 0, so a move is judged by the first pointer's id.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a down inside the area starts tracking, so a pointer that went down outside
                // stays untracked even if it later moves into the area.
                result = isInMonitorArea(event, pointerIndex, monitorView);
                if (result) {
                    activePointerIds.add(pointerId);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                result = !activePointerIds.isEmpty() && activePointerIds.contains(pointerId);
                break;
            // UP, POINTER_UP, CANCEL and any other action pass once more for a tracked pointer,
            // then end its tracking; a CANCEL ends the tracking of every pointer.
            default:
                result = !activePointerIds.isEmpty() && activePointerIds.contains(pointerId);
                if (result) {
                    activePointerIds.remove(pointerId);
                }
                if (action == MotionEvent.ACTION_CANCEL) {
                    activePointerIds.clear();
                }
        }
        return result;
    }

    private boolean isInMonitorArea(MotionEvent event, int pointerIndex, View monitorView) {
        boolean result;
        if (monitorRect.right - monitorRect.left <= 0 ||
                monitorRect.bottom - monitorRect.top <= 0) {//left && top 可能为0
            int[] location = new int[2];
            // Example: a view whose top-left is at screen (100, 200) and whose size is 300x400
            // gives the rectangle (100, 200, 400, 600).
            monitorView.getLocationOnScreen(location);
            monitorRect.left = location[0];
            monitorRect.top = location[1];
            monitorRect.right = monitorRect.left + monitorView.getWidth();
            monitorRect.bottom = monitorRect.top + monitorView.getHeight();
        }
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        event.getPointerCoords(pointerIndex, coords);
        // The pointer's screen position: its coordinates plus the event's view-to-screen offset,
        // to compare with the screen bounds above.
        int currentX = (int) (coords.x + rawX - event.getX());
        int currentY = (int) (coords.y + rawY - event.getY());
        // Rect.contains counts the left and top edges but not the right and bottom, so in the
        // example above x = 400 is outside.
        result = monitorRect.contains(currentX, currentY);
        return result;
    }

    /**
     * Receives only events that passed the filter, with handlerHolder already set for this event;
     * anything it throws is caught by onTouch.
     */
    protected abstract void dispatchTouch(MotionEvent event, GestureHost.TouchListener listener);
}
