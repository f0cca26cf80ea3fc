/*
 * Why a task stopped, turned back from its stored ordinal.
 */
package com.tencent.tkd.downloader;

/**
 * Why a task is paused. Stored by ordinal; a task paused by hand (MANUAL) is not resumed
 * automatically.
 */
public enum PauseReason {
    NONE, MANUAL;

    public static PauseReason intToPauseReason(int value) {
        // Only MANUAL's ordinal (1) maps to MANUAL; every other value reads as NONE.
        return value == MANUAL.ordinal() ? MANUAL : NONE;
    }
}
