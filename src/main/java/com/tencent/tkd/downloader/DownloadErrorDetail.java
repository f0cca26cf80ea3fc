/*
 * An immutable pair of error code and message attached to a failed task.
 */
package com.tencent.tkd.downloader;

/**
 * Why a task failed. errCode is the HTTP status for an unexpected answer, or one of the codes
 * below; it is never 0, which the task table reads as "no error".
 */
public class DownloadErrorDetail {
    /** The server could not be reached or the connection broke. */
    public static final int ERROR_NETWORK = -1;
    /** The file could not be written or renamed. */
    public static final int ERROR_FILE = -2;

    public final int errCode;
    public final String errMsg;

    public DownloadErrorDetail(int errCode, String errMsg) {
        // The code is stored as given, so keeping it non-zero is up to the caller.
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}
