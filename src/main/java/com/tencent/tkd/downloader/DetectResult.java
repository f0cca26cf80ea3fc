/*
 * The result of checking whether the server supports ranges, stored as an int and mapped back by
 * intToDetectResult.
 */
package com.tencent.tkd.downloader;

/**
 * What the first request found out about the server: NONE before it ran, RANGE when the server
 * answers byte ranges (the file can be sliced and resumed), NO_RANGE when it sends the whole file.
 */
public enum DetectResult {
    NONE, RANGE, NO_RANGE;

    public static DetectResult intToDetectResult(int value) {
        DetectResult[] all = values();
        // Any value outside 0..2, such as -1 or 3, reads as NONE, meaning not yet detected.
        return value >= 0 && value < all.length ? all[value] : NONE;
    }
}
