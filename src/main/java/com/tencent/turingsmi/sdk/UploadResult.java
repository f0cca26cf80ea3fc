/*
 * The immutable outcome handed to onUploadResult. The constructor checks nothing, so success and
 * errorCode are not tied to each other.
 */
package com.tencent.turingsmi.sdk;

public class UploadResult {
    private final boolean success;
    private final int errorCode;
    private final DataUsageType dataUsageType;

    public UploadResult(boolean success, int errorCode, DataUsageType dataUsageType) {
        this.success = success;
        this.errorCode = errorCode;
        this.dataUsageType = dataUsageType;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public DataUsageType getDataUsageType() {
        return dataUsageType;
    }
}
