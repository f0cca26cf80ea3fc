/*
 * Closes a stream or other resource in finally blocks without letting a null argument or a failing
 * close reach the caller.
 */
package com.belmeno.mgpa.toolkit.util;

public class CloserUtil {

    /** Closes quietly; null is ignored. */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }
}
