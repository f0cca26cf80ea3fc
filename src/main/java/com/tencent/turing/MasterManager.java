/*
 * Drives a module's sampling around the engine's gesture task, and that task's running state is
 * the only running flag. start configures the module, binds its gesture listener, runs the task
 * and starts monitoring. If monitoring fails, start undoes all of this with halt. stop and
 * stopImmediately end the sample and then halt. All three are synchronized, so a start cannot
 * interleave with a stop.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

/**
 * Starts and stops a module's sampling: its start options and listener, the touch handler of its
 * gesture type, the engine's GestureHost and the monitored target.
 */
public class MasterManager {
    private final TuringModule module;
    private final Engine engine;

    MasterManager(TuringModule module, Engine engine) {
        this.module = module;
        this.engine = engine;
    }

    /**
     * False when sampling may not start or the target cannot be monitored.
     */
    synchronized boolean start(StartConfig.Builder builder, MasterDataListener listener) {
        if (builder == null || !module.canStart()) {
            return false;
        }
        module.config = builder;
        module.startWithListener(builder, listener);
        module.bindGestureListener();
        // The task is looked up in the engine's registry on each call and not cached, and
        // isRunning checks the same entry.
        module.runTask(gestureHost(), module);
        if (module.startMonitoring()) {
            return true;
        }
        // Rolls back the task that has just run, so a failed start leaves nothing running.
        halt();
        return false;
    }

    /**
     * Ends the sample in progress, which is still delivered, then stops sampling.
     */
    public synchronized boolean stop(StopConfig.Builder builder) {
        if (!isRunning()) {
            return false;
        }
        // stopTracking only posts a message, so the engine thread builds and delivers the final
        // sample after this method returns.
        module.stopWith(builder, 0L);
        module.stopTracking();
        halt();
        return true;
    }

    /**
     * Stops sampling and drops the sample in progress.
     */
    public synchronized boolean stopImmediately() {
        if (!isRunning()) {
            return false;
        }
        module.dropTracking();
        halt();
        return true;
    }

    public boolean isRunning() {
        Task host = gestureHost();
        // False when no gesture task is registered under Engine.TASK_GESTURE.
        return host != null && host.isRunning();
    }

    private void halt() {
        module.stopMonitoring();
        Task host = gestureHost();
        module.toggleTask(host);
        module.finishTask(host);
    }

    private Task gestureHost() {
        return engine.getTaskRegistry().getTasks().get(Engine.TASK_GESTURE);
    }
}
