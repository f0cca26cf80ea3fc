/*
 * Filters log output against one process-wide minimum priority. Each v/d/i/w/e call and debug()
 * compare their android.util.Log priority with sLevel and print through Log.println only when it
 * is at least that level. setLevel and closeAllLogMode are the only writers, and the level is
 * volatile so a change is seen on every thread.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * The SDK's log. A line is printed when its priority (android.util.Log's) is at least the level:
 * INFO by default, so v and d lines only show once the level is lowered (setLevel(Log.VERBOSE),
 * by the debug-log flag file or the log-mode signal) until closeAllLogMode.
 */
public class LogUtil {
    private static final String TAG = "TGPATask";
    private static final int DEFAULT_LEVEL = Log.INFO;
    /**
     * Priorities rise VERBOSE < DEBUG < INFO < WARN < ERROR, so a level of INFO hides v and d
     * lines and shows i, w and e.
     */
    private static volatile int sLevel = DEFAULT_LEVEL;

    public static void setLevel(int level) {
        sLevel = level;
    }

    /**
     * The debug-log flag: a file at the given path.
     */
    public static boolean checkDebugLogFile(String path) {
        // Only a regular file counts; a directory at the path, a missing path or a null path gives
        // false.
        return path != null && new File(path).isFile();
    }

    /**
     * Back to the default level.
     */
    public static void closeAllLogMode() {
        sLevel = DEFAULT_LEVEL;
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /**
     * String.format only runs when DEBUG passes the level, so a disabled debug line costs just the
     * comparison; it always uses the fixed TAG.
     */
    public static void debug(String format, Object... args) {
        if (Log.DEBUG >= sLevel) {
            String msg;
            try {
                msg = String.format(Locale.ENGLISH, format, args);
            } catch (Exception e) {
                // A format that does not fit its arguments is logged as the raw format string
                // instead of throwing.
                msg = format;
            }
            Log.println(Log.DEBUG, TAG, String.valueOf(msg));
        }
    }

    private static void print(int priority, String tag, String msg) {
        if (priority >= sLevel) {
            // String.valueOf turns a null message into the text "null".
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
