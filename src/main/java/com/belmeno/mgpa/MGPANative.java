/*
 * Wraps the SDK's native library behind static methods. tryLoadLibrary records a successful load
 * in a static flag under the class lock, so the library is loaded at most once. Every native
 * method here depends on that load having succeeded first.
 */
package com.belmeno.mgpa;

import android.content.Context;

import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * The JNI front of the SDK's native library. tryLoadLibrary loads it once; the native methods may
 * only be called after it answered true.
 */
public final class MGPANative {
    private static final String LIBRARY_NAME = "mgpa";
    /**
     * Guarded by the class lock of tryLoadLibrary. It only ever turns from false to true, so after
     * one success later calls return at once without loading again.
     */
    private static boolean loaded = false;

    private MGPANative() {
    }

    /** A failed load is logged and tried again on the next call. */
    public static synchronized boolean tryLoadLibrary() {
        if (!loaded) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                loaded = true;
            } catch (Throwable t) {
                LogUtil.error("load native library %s failed: %s", LIBRARY_NAME, t.getMessage());
            }
        }
        return loaded;
    }

    public static native boolean isRouterAvailable();

    /** Binds the thread tid to the given cores (indices below cpuCount); false when the system refuses. */
    public static native boolean setThreadAffinity(int tid, int[] cores, int cpuCount);

    /** The cores the thread tid may run on, as a bit mask of the first cpuCount cores; -1 on failure. */
    public static native long getThreadAffinity(int tid, int cpuCount);

    public static native String yje(Context context);

    public static native String zkf(Context context);

    public static native String yje_v8(Context context);

    public static native String zkf_v8(Context context);

    public static native String live(Context context);

    public static native String dbg();
}
