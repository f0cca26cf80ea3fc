/*
 * Each outcome carries a fixed int from getCode: 0 for success, 1 to 3 for the failures.
 */
package com.belmeno.mgpa.report;

/**
 * Outcome of a request to the SDK's server and of handling its answer.
 */
public enum ResultCode {
    VMP_SUCCESS(0),
    VMP_NETWORK_ERROR(1),
    VMP_SERVER_ERROR(2),
    VMP_PARSE_ERROR(3);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
