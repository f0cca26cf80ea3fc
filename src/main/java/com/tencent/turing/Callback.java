package com.tencent.turing;

/**
 * A listener handed to TuringModule.startWithListener.
 */
public interface Callback {
}
