/*
 * Bundles one module's shared resources; each is made once with the context, and the getters
 * return the same instance every time. The application context is kept when there is one, so no
 * Activity or other short-lived Context is held. Storage is built from that context, and
 * getFileStore and getReportStore return its statistics and report stores. Background work goes
 * through one daemon thread, so tasks run one at a time in the order they are submitted.
 */
package com.tencent.turing;

import android.content.Context;

import com.tencent.turingsmi.sdk.TuringSMIJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What a module works with: the application context, the job it was made with, its stores, one
 * task thread, and its exception handler.
 */
public class ModuleContext {
    private final Context context;
    private final TuringSMIJob initConfig;
    private final Storage storage;
    private final SensorState sensorState = new SensorState();
    /**
     * These initializers run before the constructor body, so context and storage are still null
     * while StatsCache and ExceptionHandler receive this.
     */
    private final StatsCache statsCache = new StatsCache(this);
    private final ExceptionHandler exceptionHandler = new ExceptionHandler(this);
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TuringTask");
            // A daemon thread, so a pending task does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public ModuleContext(Context context, TuringSMIJob initConfig) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        this.context = app != null ? app : context;
        this.initConfig = initConfig;
        this.storage = new Storage(this.context);
    }

    public Context getContext() {
        return context;
    }

    public TuringSMIJob getInitConfig() {
        return initConfig;
    }

    public ExecutorService getTaskExecutor() {
        return taskExecutor;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public SensorState getSensorState() {
        return sensorState;
    }

    public StatsCache getStatsCache() {
        return statsCache;
    }

    public Storage getStorage() {
        return storage;
    }

    public FileStore getFileStore() {
        return storage.getStatistics();
    }

    public ReportStore getReportStore() {
        return storage.getReports();
    }
}
