/*
 * Implemented by callers of OaidSdkLoader.requestOaid, which calls onResult from the SDK's
 * listener.
 */
package com.belmeno.mgpa.oaid;

/**
 * The answer to one OAID request: ErrorCode2.SUCCESS's code with the id, or a failure code.
 */
public interface OaidCallback {
    void onResult(int code, String oaid);
}
