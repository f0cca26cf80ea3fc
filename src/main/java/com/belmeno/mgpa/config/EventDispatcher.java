/*
 * A lazily created singleton owns one HandlerThread named "MGPA_Event" and a map from event id to
 * handler. dispatch posts a delayed task to that thread. The handler is looked up when the task
 * runs, not when it is posted, so a handler registered during the delay still receives the event.
 */
package com.belmeno.mgpa.config;

import android.os.Handler;
import android.os.HandlerThread;

import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the SDK's events, each after its delay, one at a time on a worker thread, through the
 * handler registered for the event's id; an event without a handler is logged and dropped.
 */
public final class EventDispatcher {

    public interface EventHandler {
        void onEvent(int event, String data);
    }

    /**
     * Created with double-checked locking; volatile makes the fully built instance visible to
     * other threads.
     */
    private static volatile EventDispatcher instance = null;
    private final ConcurrentHashMap<Integer, EventHandler> handlers = new ConcurrentHashMap<>();
    private final Handler worker;

    private EventDispatcher() {
        HandlerThread thread = new HandlerThread("MGPA_Event");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public static EventDispatcher getInstance() {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }
        return instance;
    }

    public void register(int event, EventHandler handler) {
        // Registering a second handler for the same id replaces the first.
        handlers.put(event, handler);
    }

    public void dispatch(final int event, final String data, long delayMillis) {
        worker.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventHandler handler = handlers.get(event);
                if (handler == null) {
                    LogUtil.debug("event %d has no handler, dropped.", event);
                    return;
                }
                // Events run one after another on the single worker thread, so a slow handler
                // delays every later event.
                handler.onEvent(event, data);
            }
        }, delayMillis);
    }
}
