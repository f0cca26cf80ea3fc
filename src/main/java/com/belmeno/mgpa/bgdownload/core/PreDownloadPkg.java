/*
 * Holds one job file's fixed facts and its changing download state. The constructor fills the
 * downloader's DownloadTaskInfo with the name, the url and the folder from the current
 * BgPreDownloadManager.mConfig. fromJson builds a file from a job server entry, and toJson writes
 * the state that goes into the job's summary. Status, progress and size are volatile, so updates
 * made by the download thread are seen by readers on other threads.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.tencent.tkd.downloader.DownloadTaskInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a pre-download job: what to fetch (fileInfo: url, file name and the download
 * folder), its md5 and size, and how its download goes. progressTrace and progressStatTrace
 * record, "_"-separated, the percent and the status letter (s start, d progress, p pause, fp
 * forced pause, c complete, f failed) at each step; reports carry both.
 */
public class PreDownloadPkg {

    public enum DownloadStatus {
        CREATED, START, PROGRESS, PAUSE, COMPLETE, FAILED
    }

    private final DownloadTaskInfo fileInfo = new DownloadTaskInfo();
    private final String pkgMd5;
    private final long fileSize;
    private final String pakFileName;
    /**
     * Starts at CREATED; only the constructor's complete flag or setDownloadStatus changes it.
     */
    private volatile DownloadStatus downloadStatus = DownloadStatus.CREATED;
    private String localPath = "";
    public volatile int progress;
    public volatile long downloadedSize;
    public int lastReportedProgress;
    public String errorDetail = "";
    /** Where a hotfix file goes, under the app's external files directory. */
    public String hotfixDir = "";
    public final StringBuilder progressTrace = new StringBuilder();
    public final StringBuilder progressStatTrace = new StringBuilder();

    /**
     * A file fetched from url into the controller's download directory; complete marks one that
     * is already there.
     */
    public PreDownloadPkg(String fileName, String md5, String url, long fileSize, String pakFileName, boolean complete) {
        fileInfo.fileName = fileName;
        fileInfo.url = url;
        // The folder is copied from BgPreDownloadManager.mConfig at construction time, so a later
        // init with another directory does not move this file.
        fileInfo.folderPath = BgPreDownloadManager.mConfig.getDownloadPath();
        this.pkgMd5 = md5;
        this.fileSize = fileSize;
        this.pakFileName = pakFileName;
        // A file already on disk starts as COMPLETE with progress 100, while downloadedSize stays
        // 0.
        if (complete) {
            downloadStatus = DownloadStatus.COMPLETE;
            progress = 100;
        }
    }

    /**
     * One entry of the job server's pkgList: fileName, url, md5, fileSize, and optionally
     * pakFileName and hotfixDir.
     */
    public static PreDownloadPkg fromJson(JSONObject json) throws JSONException {
        // fileName and url are required, and getString throws JSONException when either is absent.
        // md5, fileSize and pakFileName fall back to the org.json opt defaults.
        PreDownloadPkg pkg = new PreDownloadPkg(json.getString("fileName"), json.optString("md5"),
                json.getString("url"), json.optLong("fileSize"), json.optString("pakFileName"), false);
        pkg.hotfixDir = json.optString("hotfixDir");
        return pkg;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", fileInfo.fileName);
            json.put("fileSize", fileSize);
            json.put("md5", pkgMd5);
            json.put("downloadStatus", downloadStatus.toString());
            json.put("progress", progress);
            json.put("downloadedSize", downloadedSize);
            // url, pakFileName and hotfixDir are not written, so this JSON is a status summary
            // that fromJson cannot read back.
            json.put("localPath", localPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public DownloadTaskInfo getFileInfo() {
        return fileInfo;
    }

    public String getFileName() {
        return fileInfo.fileName;
    }

    public String getPkgMd5() {
        return pkgMd5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getPakFileName() {
        return pakFileName;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
