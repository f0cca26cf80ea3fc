/*
 * The base for engine parts, with abstract start, stop and finish, plus a volatile running flag
 * that subclasses set themselves. Nothing here ties the flag to start or stop.
 */
package com.tencent.turing;

/**
 * A part of the engine that is started and stopped (see TuringModule.runTask and toggleTask).
 */
public abstract class Task {
    private volatile boolean running;

    public abstract boolean start(Object... args);

    /**
     * True when the task has stopped.
     */
    public abstract boolean stop();

    /**
     * Lets go of what the task holds.
     */
    public abstract void finish();

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
