/*
 * A single callback method that takes the finished Response, whether its code is 0 or an error.
 */
package com.tencent.turing;

/**
 * Hears the Response of RequestClient.requestAsync.
 */
public interface ResultListener {
    void onResult(Response response);
}
