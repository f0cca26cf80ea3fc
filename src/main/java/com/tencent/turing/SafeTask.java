/*
 * A template Runnable. Because run is final, any Throwable from doRun, errors included, goes into
 * handleCatchException, and it leaves run only if that handler throws in turn.
 */
package com.tencent.turing;

/**
 * A Runnable whose failures go to handleCatchException instead of the running thread.
 */
public abstract class SafeTask implements Runnable {

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            handleCatchException(t);
        }
    }

    public abstract void doRun();

    public abstract void handleCatchException(Throwable t);
}
