/*
 * A single registration method that returns a boolean result to its caller.
 */
package com.tencent.turingsmi.sdk;

/**
 * A caller-made touch source: it hands each touch it sees to the listener it is given.
 */
public interface ITuringTouchWrapper {
    boolean onTuringTouchListener(ITuringTouchListener listener);
}
