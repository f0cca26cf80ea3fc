package com.tencent.turingfd.sdk.game;

/**
 * Stand-in, not part of the product: the device-fingerprint SDK is outside this build (see aa).
 * Its answer: an error code (0 when there is an id) and the device id.
 */
public class A {
    private final int errorCode;
    private final String id;

    A(int errorCode, String id) {
        this.errorCode = errorCode;
        this.id = id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String g() {
        return id;
    }
}
