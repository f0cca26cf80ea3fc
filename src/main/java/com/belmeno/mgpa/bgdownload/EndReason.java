/*
 * Each way a job can stop, with NONE as the running state; a PreDownloadJob holds one of these.
 */
package com.belmeno.mgpa.bgdownload;

/**
 * Why a pre-download job ended (or NONE while it runs); PreDownloadService turns it into the
 * client's onComplete / onFail event.
 */
public enum EndReason {
    NONE,
    DELAY_RETRY,
    DOWNLOAD_COMPLETE,
    NO_ALLOW,
    FETCH_TASKS_FAIL,
    DOWNLOAD_ERROR,
    APK_TOO_OLD,
    NO_TASKS,
    NO_SPACE,
    INCORRECT_NETWORK
}
