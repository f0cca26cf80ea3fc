/*
 * A core calls this once per job status change with a job snapshot, and once per file change with
 * a file snapshot.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;

/**
 * Told by the download core of each change of the job and of its files.
 */
public interface IPreDownloadJobListener {
    void onPreDownloadJobStatusChange(PreDownloadJobStatus statusType, PreDownloadJobInfo job);

    void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus statusType,
            PreDownloadJobInfo.PreDownloadPkgInfo pkgInfo);
}
