/*
 * Holds two shared executors in a process-wide singleton: a pool of five workers with a ten-slot
 * queue, and a single-worker executor. init() must run first to build them. Each submit method
 * checks that its executor exists and is still live, refuses work when capacity is used up, and
 * reports acceptance with a boolean instead of throwing.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    ThreadPoolExecutor cachedThreadPoolExecutor;
    ThreadPoolExecutor singleThreadPoolExecutor;
    /**
     * Runs when an executor itself refuses a task (saturated or shut down); it only logs, so the
     * task is dropped and execute() returns normally.
     */
    RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            LogUtil.e("TGPATask", String.format("execute runable ERROR:%s,%s", r.toString(), executor.toString()));
        }
    };
    /**
     * These are read when init() builds the pool; changing them later only moves the queue-full
     * check in executeTaskByCachedExecutor, not the running pool.
     */
    int cacheMaxPoolSize = 5;
    int cacheKeepAlive = 10;
    int cacheQueueSize = 10;

    private ThreadPoolManager() {

    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerInstance.INSTANCE;
    }

    public void init() {
        // Rebuilt only when missing or shut down, so repeated init() calls keep a running pool.
        // Up to 5 tasks run at once before others queue; idle threads end after 10 seconds.
        if (cachedThreadPoolExecutor == null || cachedThreadPoolExecutor.isShutdown()) {
            cachedThreadPoolExecutor =
                    new ThreadPoolExecutor(cacheMaxPoolSize, cacheMaxPoolSize, cacheKeepAlive, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(cacheQueueSize),
                            handler);
            cachedThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        if (singleThreadPoolExecutor == null || singleThreadPoolExecutor.isShutdown())
            singleThreadPoolExecutor =
                    new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), handler);
    }

    public boolean executeTaskByCachedExecutor(Runnable task) {
        boolean enqueueSuccess = false;
        if (cachedThreadPoolExecutor != null && !cachedThreadPoolExecutor.isShutdown()
                && !cachedThreadPoolExecutor.isTerminating() && !cachedThreadPoolExecutor.isTerminated()) {
            // The count covers waiting tasks only, not running ones: with five running and ten
            // waiting, the sixteenth task is refused here and false comes back.
            if (cachedThreadPoolExecutor.getQueue().size() >= cacheQueueSize) {
                LogUtil.e("TGPATask", "cachedThreadPoolExecutor queue is full");
            } else {
                cachedThreadPoolExecutor.execute(task);
                enqueueSuccess = true;
            }
        } else {
            LogUtil.e("TGPATask", "cachedThreadPoolExecutor is null or shutdown");
        }
        return enqueueSuccess;
    }

    public boolean executeTaskBySingleExecutor(Runnable task) {
        boolean enqueueSuccess = false;
        if (singleThreadPoolExecutor != null && !singleThreadPoolExecutor.isShutdown()
                && !singleThreadPoolExecutor.isTerminating() && !singleThreadPoolExecutor.isTerminated()) {
            // A task is refused whenever one is already running, so work is never lined up behind
            // another task; the caller gets false and must retry later.
            if (singleThreadPoolExecutor.getActiveCount() >= 1) {
                LogUtil.e("TGPATask", "singleThreadPoolExecutor queue is full");
            } else {
                singleThreadPoolExecutor.execute(task);
                enqueueSuccess = true;
            }
        } else {
            LogUtil.e("TGPATask", "singleThreadPoolExecutor is null or shutdown");
        }
        return enqueueSuccess;
    }

    /**
     * Class initialization runs once, on the first getInstance() call, so every call returns the
     * same object.
     */
    private static class ThreadPoolManagerInstance {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }
}
