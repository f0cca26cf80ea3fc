/*
 * Keeps one process-wide Context, preferring the application context so no Activity is held.
 */
package com.tencent.turing;

import android.content.Context;

/**
 * The application context for RequestClient's handler thread.
 */
public class ContextHolder {
    private static volatile Context sContext;

    public static void init(Context context) {
        // A null argument is ignored, so an earlier context stays in place.
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            sContext = app != null ? app : context;
        }
    }

    public static Context get() {
        return sContext;
    }
}
