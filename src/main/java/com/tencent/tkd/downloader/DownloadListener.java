/*
 * A single callback that receives both the new status and the task's info.
 */
package com.tencent.tkd.downloader;

/**
 * Told of each status a task passes through. Called on the download threads.
 */
public interface DownloadListener {
    void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info);
}
