/*
 * The contract of a downloader that keys every task by its URL. It starts or resumes, pauses and
 * deletes tasks, looks up one task or all of them, and registers listeners for status changes.
 */
package com.tencent.tkd.downloader;

import java.util.List;

/**
 * The downloader. Tasks are known by their URL.
 */
public interface ITkdDownloader {
    /**
     * Starts the download, or resumes the stored task of the same URL. Returns 0 when accepted.
     */
    int startDownload(DownloadTaskInfo info);

    /**
     * Keyed by URL alone, so two requests for the same URL refer to one task.
     */
    void pauseDownload(String url);

    /**
     * Removes the task, its slices and its temp file. A completed file stays.
     */
    void deleteDownload(String url);

    /**
     * Null when no task of that URL is stored.
     */
    DownloadTaskInfo getDownload(String url);

    List<DownloadTaskInfo> getAllDownloadList();

    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);
}
