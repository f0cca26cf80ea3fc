/*
 * Reads proxy settings from JVM system properties rather than from the Context; NetworkType lists
 * connection kinds.
 */
package com.tencent.turing;

import android.content.Context;

/**
 * The proxy the platform publishes for the current network (http.proxyHost, http.proxyPort).
 */
public class NetworkUtils {
    public enum NetworkType {
        CONN_NONE,
        CONN_WIFI,
        CONN_CMWAP,
        CONN_CMNET
    }

    public static String getProxyHost(Context context) {
        // Null when the property is not set.
        return System.getProperty("http.proxyHost");
    }

    /**
     * -1 when no port is set.
     */
    public static int getProxyPort(Context context) {
        try {
            // A value that is not a number, such as "abc", also gives -1.
            return Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
