/*
 * Reacts to an activity's destruction by telling the module's master manager to stop at once.
 */
package com.tencent.turing;

import android.app.Activity;

/**
 * Stops the module's sampling when its monitored activity ends.
 */
class ActivityLifecycleListener extends ActivityCallbacks {
    private final TuringModule module;

    ActivityLifecycleListener(TuringModule module) {
        this.module = module;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No check of which activity ended; this relies on the caller forwarding only the
        // monitored one.
        module.getMasterManager().stopImmediately();
    }
}
