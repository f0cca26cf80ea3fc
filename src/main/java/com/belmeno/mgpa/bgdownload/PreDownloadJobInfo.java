/*
 * Turns a PreDownloadJob or a PreDownloadPkg into plain public-field snapshots at the moment
 * convertFrom runs, so listeners read fixed values while the download goes on. The job's JSON is
 * rendered once, here.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;

/**
 * A snapshot of a job as listeners see it: its status, why it ended, how long to wait before a
 * retry, and its summary (the JSON of PreDownloadJob.toJsonString that clients receive).
 */
public class PreDownloadJobInfo {
    public PreDownloadJobStatus status;
    public EndReason endReason;
    public int retryDelaySeconds;
    public String jobSummary;

    /**
     * job must not be null, because its getters are called directly. BgPreDownloadManager.getTasks
     * passes an empty job when no core exists.
     */
    public static PreDownloadJobInfo convertFrom(PreDownloadJob job) {
        PreDownloadJobInfo info = new PreDownloadJobInfo();
        info.status = job.getStatus();
        info.endReason = job.getEndReason();
        info.retryDelaySeconds = job.getRetryIntervalTime();
        info.jobSummary = job.toJsonString();
        return info;
    }

    /**
     * A snapshot of one file of the job.
     */
    public static class PreDownloadPkgInfo {
        public String fileName;
        public PreDownloadPkg.DownloadStatus status;
        public int progress;
        public long downloadedSize;

        /**
         * Reads the file's fields at call time; a later change to the PreDownloadPkg does not
         * reach an info already built.
         */
        public static PreDownloadPkgInfo convertFrom(PreDownloadPkg pkg) {
            PreDownloadPkgInfo info = new PreDownloadPkgInfo();
            info.fileName = pkg.getFileName();
            info.status = pkg.getDownloadStatus();
            info.progress = pkg.progress;
            info.downloadedSize = pkg.downloadedSize;
            return info;
        }
    }
}
