/*
 * The calls a touch handler makes on its module: read the start options, ask whether to announce a
 * gesture start, and open or close a sample.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.StartConfig;

/**
 * What the touch handlers see of their module: its start options, and the start and end of each
 * sample (single gestures tell their start; multi gestures their tracking window).
 */
public interface ModuleConfig {
    StartConfig.Builder getBuilder();

    boolean shouldNotifyTouchStart();

    void notifyTouchStart();

    void startTracking();

    void stopTracking();
}
