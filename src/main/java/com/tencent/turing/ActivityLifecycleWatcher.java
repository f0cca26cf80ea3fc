/*
 * Filters application-wide lifecycle events down to one activity. When that activity is destroyed
 * it first forwards the event to its callbacks, then has the TouchMonitor stop monitoring it.
 */
package com.tencent.turing;

import android.app.Activity;

/**
 * Watches one monitored activity: at its end, tells the callbacks and drops it from the monitor.
 */
class ActivityLifecycleWatcher extends ActivityCallbacks {
    private final TouchMonitor monitor;
    private final Activity activity;
    private final ActivityCallbacks callbacks;

    ActivityLifecycleWatcher(TouchMonitor monitor, Activity activity, ActivityCallbacks callbacks) {
        this.monitor = monitor;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Application-level callbacks fire for every activity, so identity comparison keeps only
        // the watched instance.
        if (destroyed == activity) {
            // Callbacks run before unmonitorActivity, so they still see the activity as monitored.
            callbacks.onActivityDestroyed(destroyed);
            monitor.unmonitorActivity(destroyed);
        }
    }
}
