/*
 * The lifecycle of a job: creation, fetching its file list, downloading and pausing, and the end
 * of following it.
 */
package com.belmeno.mgpa.bgdownload;

/**
 * The states of a pre-download job, in the order a job passes through them. Callers compare them
 * by ordinal (a status before INFO_FETCH_END means the job's file list is not known yet), so the
 * order of the constants is fixed.
 */
public enum PreDownloadJobStatus {
    JOB_CREATE,
    INFO_FETCH_START,
    INFO_FETCH_END,
    DOWNLOAD_START,
    DOWNLOAD_PROGRESS,
    DOWNLOAD_PAUSE,
    FOLLOW_END
}
