/*
 * Tasks form a singly linked chain. A task runs the next one directly, on the same thread, only
 * when it calls runNextTask, so a task that stops without calling it ends the chain.
 */
package com.belmeno.mgpa.bgdownload.core;

/**
 * A piece of pre-download work for a TaskExecutor, which may hand on to a next task when it is
 * done.
 */
public abstract class Task implements Runnable {
    private volatile Task nextTask;

    /** The task to run after this one succeeds; null for none. */
    public void setNextTask(Task nextTask) {
        this.nextTask = nextTask;
    }

    protected void runNextTask() {
        Task next = nextTask;
        if (next != null) {
            next.run();
        }
    }

    /**
     * A request to start the job named jobId.
     */
    public abstract static class StartRequest extends Task {
        public volatile String jobId;
    }
}
