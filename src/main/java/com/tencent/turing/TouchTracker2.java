/*
 * Turns Android MotionEvents into TouchEvents with screen coordinates, gives each a per-pointer
 * trackId from the IdMapper, and passes them to a listener. Alongside this it switches the config
 * between tracking and stopped. The first down or move after idle starts tracking and schedules a
 * pause 2000 ms later. Lifting a ready pointer, or the last queued one, reschedules the pause for
 * a shorter time. The pause runs through the shared handler as pauseTask.
 */
package com.tencent.turing;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class TouchTracker2 extends BaseTouchHandler {

  private MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
  // touch sort manager
  private final SequencedQueue tracker = new SequencedQueue(new SequencedQueue.PendingQueue(),
      new SequencedQueue.IdMapper());

  /**
   * Starts true. markActive clears it and pause sets it again.
   */
  private AtomicBoolean idle = new AtomicBoolean(true);
  private long trackingStartTime = 0;
  private SafeTask pauseTask = new PauseTask(this);

  public TouchTracker2(ModuleContext context, ModuleConfig config) {
    super(context, config);
  }

  /**
   * Called on a new down: if tracking is on and the queue head is not ready, tracking stops at
   * once, so markActive then starts a fresh period with a new start time.
   */
  private void schedulePauseCheck() {
    boolean headReady = tracker.getPendingQueue().isHeadReady();
    if (!idle.get() && !headReady) {
      schedulePause(0);
    }
  }

  private void onPointerDown(int pointId, TouchEvent event) {
    schedulePauseCheck();
    QueueItem item = new QueueItem(pointId, false, event);
    tracker.getPendingQueue().enqueue(item);
    tracker.getPendingQueue().activateHead();
    markActive(event.eventTime);

    tracker.getIdMapper().getOrAssignId(pointId);
  }

  private void onTouchUpdate(MotionEvent ev) {
    tracker.getPendingQueue().activateHead();
    markActive(ev.getEventTime());
  }

  /**
   * Any pending pauseTask is removed first, so at most one delayed pause exists. A timeout of 0 or
   * less pauses right away. Without a handler, a positive timeout schedules nothing.
   */
  private void schedulePause(long timeout) {
    if (handlerHolder != null && handlerHolder.getHandler() != null) {
      handlerHolder.getHandler().removeCallbacks(pauseTask);
    }
    if (timeout <= 0) {
      pause();
    } else if (handlerHolder != null && handlerHolder.getHandler() != null) {
      handlerHolder.getHandler().postDelayed(pauseTask, timeout);
    }
  }

  /**
   * Acts only on the idle-to-active change, so later moves do not push back the 2000 ms pause.
   */
  private void markActive(long time) {
    if (idle.get()) {
      idle.set(false);
      trackingStartTime = time;
      getConfig().startTracking();
      schedulePause(2000L);
    }
  }

  final void pause() {
    if (getConfig() != null) {
      idle.set(true);
      getConfig().stopTracking();
    }
  }

  @Override
  public void dispatchTouch(MotionEvent motionEvent, GestureHost.TouchListener listener) {
    int actionIndex = motionEvent.getActionIndex();
    int pointerId = motionEvent.getPointerId(actionIndex);
    // Raw minus local coordinates gives the view's screen offset, which is added to each pointer's
    // local coordinates.
    float offsetX = motionEvent.getRawX() - motionEvent.getX();
    float offsetY = motionEvent.getRawY() - motionEvent.getY();
    switch (motionEvent.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        motionEvent.getPointerCoords(actionIndex, pointerCoords);
        // 1: down
        TouchEvent event =
            buildTouchEvent(1, dpToPx(pointerCoords.x + offsetX),
                dpToPx(pointerCoords.y + offsetY),
                motionEvent.getEventTime(), pointerCoords.pressure, pointerCoords.size);
        onPointerDown(pointerId, event);
        dispatchEvent(listener, pointerId, event);
        break;
      case MotionEvent.ACTION_MOVE:
        // A move carries every pointer, so one event is sent per pointer.
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
          motionEvent.getPointerCoords(i, pointerCoords);
          // 2: move
          TouchEvent event2 = buildTouchEvent(2, dpToPx(pointerCoords.x + offsetX),
              dpToPx(pointerCoords.y + offsetY),
              motionEvent.getEventTime(), pointerCoords.pressure, pointerCoords.size);
          dispatchEvent(listener, motionEvent.getPointerId(i), event2);
        }
        onTouchUpdate(motionEvent);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        // 4: cancelled, 3: up. An up ends its own pointer, a cancel every pointer still down.
        int action = motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL ?
            4 :
            3;
        // An up covers only actionIndex; a cancel covers indexes 0 to getPointerCount()-1.
        int end = action == 4 ? motionEvent.getPointerCount() : actionIndex + 1;
        for (int i = action == 4 ? 0 : actionIndex; i < end; i++) {
          pointerId = motionEvent.getPointerId(i);
          motionEvent.getPointerCoords(i, pointerCoords);
          TouchEvent event3 =
              buildTouchEvent(action, dpToPx(pointerCoords.x + offsetX),
                  dpToPx(pointerCoords.y + offsetY),
                  motionEvent.getEventTime(), pointerCoords.pressure, pointerCoords.size);
          dispatchEvent(listener, pointerId, event3);
          onPointerUp(pointerId, event3);
          // The id is removed after dispatch, so the up or cancel event still carries the
          // pointer's trackId.
          tracker.getIdMapper().removeId(pointerId);
        }
        break;
      default:
        break;
    }
  }

  private void onPointerUp(int pointId, TouchEvent event) {
    final QueueItem item = tracker.getPendingQueue().removeById(pointId);
    if (item != null && (item.isReady() || tracker.getPendingQueue().size() < 1)) {
      // Remaining time of a 2000 ms window, capped at 500 and floored at 0. With start 0: an up at
      // 1700 gives 300, an up at 500 gives 500, and an up at 2500 gives 0, which pauses
      // immediately. The value uses the start time from before markActive.
      final long timeout = Math.max(Math.min(2000L - Math.abs(event.eventTime - trackingStartTime),
          500L), 0L);
      markActive(event.eventTime);
      schedulePause(timeout);
    }
  }


  private void assignSlot(int pointId, TouchEvent event) {
    event.trackId = tracker.getIdMapper().getOrAssignId(pointId);
  }

  /**
   * trackId is set only when a listener exists.
   */
  private void dispatchEvent(GestureHost.TouchListener listener, int pointId, TouchEvent event) {
    if (listener != null) {
      assignSlot(pointId, event);
      listener.onTouchEvent(event);
    }
  }
}
