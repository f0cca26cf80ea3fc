/*
 * Declares the one method through which native ping results reach Java, with both values passed as
 * strings.
 */
package com.belmeno.tgpatask.transceivertool.cpp;

/**
 * Called by the native library for each result of a continuous ping started with
 * NativeManager.addPing: the target and its round-trip time in ms ("-1.000" when lost).
 */
public interface NativeCallback {
    void onPingResult(String target, String rtt);
}
