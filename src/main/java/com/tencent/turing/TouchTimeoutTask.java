/*
 * A scheduled job that calls stopTracking on the tracker's current config, and does nothing when
 * there is no config. A failure goes to the module's exception handler tagged touchTimeout, and is
 * dropped when there is no context or handler.
 */
package com.tencent.turing;

/**
 * Ends the sample of a single gesture that lasts longer than the start options' max duration.
 */
class TouchTimeoutTask extends SafeTask {
    private final TouchTracker tracker;

    TouchTimeoutTask(TouchTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void doRun() {
        if (tracker.getConfig() != null) {
            tracker.getConfig().stopTracking();
        }
    }

    @Override
    public void handleCatchException(Throwable t) {
        if (tracker.getModuleContext() != null && tracker.getModuleContext().getExceptionHandler() != null) {
            tracker.getModuleContext().getExceptionHandler().handleCatchException(t, "touchTimeout");
        }
    }
}
