/*
 * Receives master data with an int code and reports whether the engine is running.
 */
package com.tencent.turing;

public interface EngineCallback {
    void dispatchMasterData(int what, MasterData data);

    boolean isRunning();
}
