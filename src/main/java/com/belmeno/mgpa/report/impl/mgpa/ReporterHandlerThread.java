/*
 * Gives the report module one lazily created background thread with its own looper, plus two ways
 * to queue a Runnable on it: now, or after a delay. Tasks run one at a time in the order the
 * Handler delivers them, so report tasks queued here never run at the same time as each other.
 */
package com.belmeno.mgpa.report.impl.mgpa;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The report module's worker thread: report tasks and their delayed retries run here in order,
 * off the caller's thread.
 */
public class ReporterHandlerThread extends HandlerThread {
    private static volatile ReporterHandlerThread sDefault;
    private final Handler mHandler;

    private ReporterHandlerThread(String name) {
        super(name);
        // getLooper() returns null for a thread that has not been started, so start() has to come
        // before the Handler is built.
        start();
        mHandler = new Handler(getLooper());
    }

    public static ReporterHandlerThread getDefault() {
        if (sDefault == null) {
            synchronized (ReporterHandlerThread.class) {
                if (sDefault == null) {
                    sDefault = new ReporterHandlerThread("MGPA_Reporter");
                }
            }
        }
        return sDefault;
    }

    public void runInScheduler(Runnable task) {
        mHandler.post(task);
    }

    public void runInSchedulerDelay(Runnable task, long delayMillis) {
        mHandler.postDelayed(task, delayMillis);
    }
}
