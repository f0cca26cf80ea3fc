/*
 * Every level funnels into write, which prints to logcat and, while sPrintFile is set, also
 * appends a timestamped line to that file. The format-style methods log under the fixed TAG, and
 * the two-argument ones under the caller's tag. The switches are static volatile fields, so a call
 * to setDebugLogOpen or setPrintFilePath on any thread takes effect for the next log call on every
 * thread.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The SDK's log. debug and d print only while the debug log is open (the debug switch of the
 * config); the other levels always print. Once a print file is set, every printed line is also
 * appended to it.
 */
public class LogUtil {
    private static final String TAG = "TGPA";
    private static volatile boolean sDebugLogOpen = false;
    private static volatile File sPrintFile = null;

    public static boolean isDebugLogOpen() {
        return sDebugLogOpen;
    }

    public static void setDebugLogOpen(boolean open) {
        sDebugLogOpen = open;
    }

    /**
     * Passing null stops the copy to the file.
     */
    public static void setPrintFilePath(File file) {
        sPrintFile = file;
    }

    public static void debug(String format, Object... args) {
        if (sDebugLogOpen) {
            write(Log.DEBUG, TAG, format(format, args));
        }
    }

    public static void d(String tag, String msg) {
        if (sDebugLogOpen) {
            write(Log.DEBUG, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void print(String msg) {
        write(Log.INFO, TAG, msg);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void warn(String msg) {
        write(Log.WARN, TAG, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    /**
     * A trailing Throwable beyond the format's arguments is printed with its stack trace.
     */
    public static void error(String format, Object... args) {
        String msg = format(format, args);
        // The Throwable still counts as a format argument, so error("failed: %s", e) prints e's
        // text in the message and then its stack trace.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            msg += "\n" + Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        write(Log.ERROR, TAG, msg);
    }

    private static String format(String format, Object... args) {
        // With no arguments the format is returned as it is, so a literal % in a plain message
        // can't break it; a null format becomes the text null.
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.ENGLISH, format, args);
        } catch (Exception e) {
            // A format that doesn't match its arguments, such as %d given a string, logs the raw
            // format instead of throwing.
            return format;
        }
    }

    private static void write(int level, String tag, String msg) {
        Log.println(level, tag, String.valueOf(msg));
        // The field is read once into a local, so a concurrent setPrintFilePath(null) can't change
        // the file between the null check and the write.
        File file = sPrintFile;
        if (file != null) {
            // The class lock keeps lines from different threads from interleaving in the file.
            // Each write opens the file in append mode and closes it again, and an I/O failure
            // drops only the file copy, since the logcat line has already been printed.
            synchronized (LogUtil.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat())
                            + " " + tag + ": " + msg + "\n");
                } catch (IOException ignore) {
                }
            }
        }
    }
}
