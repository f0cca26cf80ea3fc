/*
 * An immutable pair of code and bytes. The constructor is private, so instances come only from
 * create, which checks nothing; a nonzero code with bytes is therefore not prevented.
 */
package com.tencent.turing;

/**
 * code 0 with the reply's bytes, or the transport's error code with no bytes.
 */
public class TransportResult {
    public final int code;
    public final byte[] data;

    private TransportResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public static TransportResult create(int code, byte[] data) {
        return new TransportResult(code, data);
    }
}
