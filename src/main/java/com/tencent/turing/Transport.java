/*
 * A single call that takes the command and the request bytes, and may throw any Throwable.
 */
package com.tencent.turing;

/**
 * Carries one request's bytes to the server and back.
 */
public interface Transport {
    TransportResult send(int cmd, byte[] data) throws Throwable;
}
