/*
 * Takes a Throwable to report; each implementation decides where it goes.
 */
package com.tencent.turing;

public interface ErrorCallback {
    void reportException(Throwable t);
}
