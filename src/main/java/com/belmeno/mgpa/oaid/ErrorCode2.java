/*
 * Pairs each OAID outcome with a fixed int code; getCodeString gives that code as decimal text,
 * e.g. VENDOR_NOT_SUPPORT gives "-5".
 */
package com.belmeno.mgpa.oaid;

/**
 * The OAID results: the code as a number, or as text in place of the id.
 */
public enum ErrorCode2 {
    SUCCESS(0),
    NO_DEVICE_TOKEN_MODULE(-3),
    CLOUD_IS_CLOSE(-4),
    VENDOR_NOT_SUPPORT(-5);

    public final int code;

    ErrorCode2(int code) {
        this.code = code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
