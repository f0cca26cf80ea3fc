/*
 * Sends a caught exception two ways: to Android's log at warning level with its stack trace, and
 * to the CrashReporter singleton together with the module context and the place it was caught.
 */
package com.tencent.turing;

import android.util.Log;

/**
 * Logs a caught exception and keeps it as a crash report (CrashReporter).
 */
public class ExceptionHandler {
    private final ModuleContext moduleContext;

    public ExceptionHandler(ModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    public void handleCatchException(Throwable t, String where) {
        // The place name is the log message; the throwable adds the stack trace.
        Log.w("TuringSMI", where, t);
        CrashReporter.getInstance().reportException(moduleContext, t, where);
    }
}
