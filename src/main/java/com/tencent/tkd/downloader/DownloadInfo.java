/*
 * A mutable base holder with public fields, extended by DownloadTaskInfo to carry the task's
 * state.
 */
package com.tencent.tkd.downloader;

/**
 * What a download is asked for: the URL and where the file goes (folderPath/fileName).
 */
public class DownloadInfo {
    public String url;
    public String fileName;
    public String folderPath;
}
