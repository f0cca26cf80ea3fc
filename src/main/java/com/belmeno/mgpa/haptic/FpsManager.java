/*
 * Keeps one process-wide counter of FPS updates. Both the increment and the read lock the
 * instance, so increments from different threads are never lost and a read never sees a partly
 * written long.
 */
package com.belmeno.mgpa.haptic;

/**
 * Counts the game's FPS updates.
 */
public final class FpsManager {
    private static final FpsManager sInstance = new FpsManager();
    private long updateCount = 0;

    private FpsManager() {
    }

    public static FpsManager getInstance() {
        return sInstance;
    }

    public synchronized void onFpsUpdate() {
        updateCount++;
    }

    public synchronized long getUpdateCount() {
        return updateCount;
    }
}
