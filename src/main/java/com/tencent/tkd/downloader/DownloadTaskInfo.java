/*
 * All fields are public and mutable. The request a caller passes in and the task states handed
 * back share this one type.
 */
package com.tencent.tkd.downloader;

/**
 * A download as the caller sees it: the request it hands to startDownload, and the task's state
 * in listener calls and lists (progress in percent, sizes in bytes, speed in bytes per second).
 */
public class DownloadTaskInfo extends DownloadInfo {
    public DownloadStatus downloadStatus;
    public int progress;
    public long downloadedSize;
    public long speed;
    public DownloadErrorDetail errorDetail;
}
