/*
 * Routes touch events from monitored activities, views and touch wrappers to registered
 * TouchHandlers on a background dispatch thread. Each target is stored in a synchronized map under
 * a string key, which is the activity's class name or the object's hash code. postEvent copies an
 * event and posts it to a static Handler on a HandlerThread, where handleMessage looks up the key
 * and calls the matching handler. The instance comes from a singleton holder, and a static flag
 * lets only the first construction start the dispatch thread. Only one activity lifecycle-callback
 * wrapper is kept at a time.
 */
package com.tencent.turing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.turingsmi.sdk.ITuringTouchListener;
import com.tencent.turingsmi.sdk.ITuringTouchWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TouchMonitor {

    /**
     * Static, so it outlives any one instance; once it is set, later constructions skip starting
     * another dispatch thread.
     */
    private static boolean initialized = false;
    /**
     * Null until startDispatchThread runs, and postEvent silently drops events while it is null.
     */
    private static Handler sHandler;

    /**
     * Runs on the dispatch thread's looper and passes itself, as the HandlerHolder, to each
     * TouchHandler.handleTouch call.
     */
    private class MonitorHandler extends Handler implements HandlerHolder {

        public MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 is the only message postEvent sends, and its obj carries the key together
                // with the copied event.
                case 1:
                    // Any exception from the lookup or from the handler is swallowed so that the
                    // dispatch thread's loop keeps running.
                    try {
                        if (msg.obj != null
                                && msg.obj instanceof MonitorMessage) {
                            MonitorMessage monitorMessage = (MonitorMessage) msg.obj;
                            // An event whose key was removed after posting, for example by an
                            // unmonitor call, is dropped here.
                            if (monitors != null)
                                if (monitors.containsKey(monitorMessage.key)) {
                                    TouchHandler handler = monitors
                                            .get(monitorMessage.key);
                                    if (handler != null) {
                                        handler.handleTouch(monitorMessage.event, this);
                                    }
                                }
                        }

                    } catch (Throwable ignore) {
                    }
                    break;
                default:
            }
        }

        @Override
        public Handler getHandler() {
            return this;
        }
    }

    private static final Singleton<TouchMonitor> sInstance = new SingletonFactory();

    /**
     * Pairs a copied MotionEvent with the key of the target it came from.
     */
    private class MonitorMessage {
        private MotionEvent event;
        private String key;
    }

    /**
     * Holds the single lifecycle-callback wrapper, and registering a new one first unregisters
     * this one.
     */
    private ActivityCallbacks activityCallbacks = null;

    // Read on the dispatch thread while the UI thread adds and removes targets.
    final Map<String, TouchHandler> monitors = Collections.synchronizedMap(new HashMap<String, TouchHandler>());

    private boolean registerActivityMonitor(Activity activity) {
        return ActivityMonitor.register(activity, touchCallback);
    }

    /**
     * Each call creates a new thread and replaces sHandler; only init's flag limits it to one
     * call.
     */
    private synchronized void startDispatchThread() {
        HandlerThread thread = new HandlerThread("TuringDispatch");
        thread.start();
        sHandler = new MonitorHandler(thread.getLooper());
    }

    public static TouchMonitor getInstance() {
        return sInstance.get();
    }

    private void init() {
        if (!initialized) {
            initialized = true;
            startDispatchThread();
        }
    }

    TouchMonitor() {
        init();
    }

    private void unregisterActivityCallbacks(Activity activity,
                                             ActivityCallbacks callbacks) {
        if (activity == null || callbacks == null) {
            return;
        }
        Application application = activity.getApplication();
        if (application == null) {
            return;
        }
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }

    public boolean monitorActivity(Activity activity, TouchHandler handler,
                                   ActivityCallbacks callbacks) {
        boolean ok = false;
        if (activity == null || handler == null) {
            return ok;
        }
        // Activities are keyed by class name, so every instance of the same Activity class shares
        // one handler entry.
        String key = activity.getClass().getName();
        // An existing entry is kept, so a second registration under the same key leaves the first
        // handler in place.
        if (monitors != null && !TextUtils.isEmpty(key) && !monitors.containsKey(key)) {
            monitors.put(key, handler);
        }
        registerActivityCallbacks(activity, callbacks);
        // The result reflects only the ActivityMonitor registration, because the map entry and the
        // callbacks are set up regardless of it.
        ok = registerActivityMonitor(activity);
        return ok;
    }

    private void registerActivityCallbacks(Activity activity,
                                           ActivityCallbacks callbacks) {
        // The previous wrapper is dropped before a new one is made; if callbacks is null, the old
        // wrapper is only unregistered.
        unregisterActivityCallbacks(activity, activityCallbacks);
        if (activity == null || callbacks == null) {
            return;
        }
        activityCallbacks = new ActivityLifecycleWatcher(this, activity,
                callbacks);
        Application application = activity.getApplication();
        if (application == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(activityCallbacks);
    }

    void postEvent(String key, MotionEvent event) {
        try {
            MonitorMessage monitorMessage = new MonitorMessage();
            monitorMessage.key = key;
            // A copy is taken because the framework may recycle the original event once its
            // dispatch returns, which can be before the dispatch thread reads it.
            monitorMessage.event = MotionEvent.obtain(event);
            if (sHandler != null) {
                sHandler.obtainMessage(1,
                        monitorMessage).sendToTarget();
            }

        } catch (Throwable ignore) {
        }
    }

    private final ActivityTouchCallback touchCallback = new ActivityTouchCallbackImpl(
            this);

    private ViewTouchListener viewTouchListener = new ViewTouchListenerImpl(this);

    public void unmonitorActivity(Activity activity) {
        if (activity == null)
            return;
        if (monitors != null) {
            monitors.remove(activity.getClass().getName());
        }
        unregisterActivityCallbacks(activity, activityCallbacks);
    }

    public boolean monitorView(View view, TouchHandler handler) {
        if (view == null || handler == null) {
            return false;
        }
        // Views are keyed by hash code, so two objects with equal hash codes would share one
        // entry.
        String key = keyOf(view);
        if (monitors != null && !TextUtils.isEmpty(key) && !monitors.containsKey(key)) {
            monitors.put(key, handler);
        }
        ViewMonitor.getInstance().addListener(view, viewTouchListener);
        // Success means attach returned 0; the listener has been added before that check in either
        // case.
        return ViewMonitor.getInstance().attach(view) == 0;
    }

    public void unmonitorView(View view) {
        if (view == null)
            return;
        if (monitors != null) {
            monitors.remove(keyOf(view));
        }
        ViewMonitor.getInstance().removeListener(view, viewTouchListener);
    }

    private final ITuringTouchListener touchListener = new TouchRecorderListener(
            this);

    public boolean monitorTouchWrapper(ITuringTouchWrapper view,
                                       TouchHandler handler) {
        boolean ok = false;
        if (view == null || handler == null) {
            return ok;
        }
        String key = keyOf(view);
        if (monitors != null && !TextUtils.isEmpty(key) && !monitors.containsKey(key)) {
            monitors.put(key, handler);
        }
        // The result is whatever the wrapper reports for accepting the shared listener, while the
        // map entry is added regardless.
        ok = view.onTuringTouchListener(touchListener);
        return ok;
    }

    public void unmonitorTouchWrapper(ITuringTouchWrapper view) {
        if (view == null)
            return;
        // Only the map entry is removed and nothing is called on the wrapper, so handleMessage
        // skips any event posted under its key afterwards.
        if (monitors != null) {
            monitors.remove(keyOf(view));
        }
    }

    /**
     * Throws NullPointerException on null, which is why every caller checks for null first.
     */
    String keyOf(Object obj) {
        return String.valueOf(obj.hashCode());
    }
}
