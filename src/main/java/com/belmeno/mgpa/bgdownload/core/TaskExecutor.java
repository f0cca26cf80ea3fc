/*
 * Each constructor call starts a new HandlerThread and posts to its looper. Work given to one
 * instance therefore runs one runnable at a time, in the order it was posted.
 */
package com.belmeno.mgpa.bgdownload.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs the pre-download work one piece at a time, in order, on a thread of its own. The shared
 * instance serves the service and its cores; a new instance has its own thread.
 */
public class TaskExecutor {
    private final Handler handler;

    public TaskExecutor() {
        HandlerThread thread = new HandlerThread("MGPA-PreDownload");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static TaskExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void execute(Runnable runnable) {
        // Returns at once; the runnable runs later on the executor's thread, even when execute is
        // called from that thread.
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Drops the runnable's pending runs. */
    public void removeCallbacks(Runnable runnable) {
        // Removes only runs still queued; a run already in progress finishes.
        handler.removeCallbacks(runnable);
    }

    private static class InstanceHolder {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
    }
}
