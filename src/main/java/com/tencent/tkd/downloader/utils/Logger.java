/*
 * Sends downloader messages to Android's log at debug level under the caller's tag.
 */
package com.tencent.tkd.downloader.utils;

import android.util.Log;

/**
 * The downloader's log.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
