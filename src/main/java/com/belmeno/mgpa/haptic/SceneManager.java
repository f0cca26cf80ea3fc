/*
 * Holds one process-wide flag that start sets and stop clears, and that callers poll through
 * isStarted. The flag is volatile, so a change made on one thread is seen by the next read on any
 * other thread without locking.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Whether the game is between the cloud's start scene and stop scene.
 */
public final class SceneManager {
    private static final SceneManager sInstance = new SceneManager();
    private volatile boolean started = false;

    private SceneManager() {
    }

    public static SceneManager getInstance() {
        return sInstance;
    }

    public void start() {
        started = true;
        LogUtil.debug("scene window started.");
    }

    public void stop() {
        started = false;
        LogUtil.debug("scene window stopped.");
    }

    public boolean isStarted() {
        return started;
    }
}
