/*
 * A task that calls pause on a TouchTracker2 and reports any failure under "pause".
 */
package com.tencent.turing;

/**
 * Ends TouchTracker2's tracking window.
 */
class PauseTask extends SafeTask {
    private final TouchTracker2 tracker;

    PauseTask(TouchTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void doRun() {
        tracker.pause();
    }

    @Override
    public void handleCatchException(Throwable t) {
        // When the tracker has no context or exception handler, the failure is dropped instead of
        // a second exception being raised.
        if (tracker.getModuleContext() != null && tracker.getModuleContext().getExceptionHandler() != null) {
            tracker.getModuleContext().getExceptionHandler().handleCatchException(t, "pause");
        }
    }
}
