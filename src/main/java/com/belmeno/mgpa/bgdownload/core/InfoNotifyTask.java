/*
 * One task in a core's chain. It marks the current job INFO_FETCH_START and tells listeners, then
 * asks the core's infoCache for the job on the shared TaskExecutor. It then either installs the
 * fetched job and continues the chain, or ends the current job.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Fetches the core's job from the job server: the fetched job replaces the current one, the
 * downloader's tasks of other files are dropped, listeners hear INFO_FETCH_END, and the next task
 * runs. A failed fetch ends the job with FETCH_TASKS_FAIL.
 */
class InfoNotifyTask extends Task {
    private final PreDownloadCoreImp core;

    InfoNotifyTask(PreDownloadCoreImp core) {
        this.core = core;
    }

    @Override
    public void run() {
        // Captured before the fetch, so an error marks the job that was running when the fetch
        // began, even if the core's job is replaced meanwhile.
        final PreDownloadJob current = core.getJob();
        current.setStatus(PreDownloadJobStatus.INFO_FETCH_START);
        core.notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, current);
        core.infoCache.requestSdkDownload(TaskExecutor.getInstance(), new PreDownloadModel.ResultCallback<PreDownloadJob>() {
            @Override
            public void onSuccess(PreDownloadJob job) {
                LogUtil.d("MGPA-InfoNotifyTask", "[onSuccess]: " + job);
                // The status is set before setJob and the notify call, so listeners and later
                // tasks see INFO_FETCH_END, meaning the file list is known.
                job.setStatus(PreDownloadJobStatus.INFO_FETCH_END);
                core.setJob(job);
                core.clearHistoryTasks(job);
                core.notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_END, job);
                runNextTask();
            }

            @Override
            public void onError(int errorCode) {
                LogUtil.e("MGPA-InfoNotifyTask", "[onError]: fetch job fail: " + errorCode);
                current.setStatus(PreDownloadJobStatus.FOLLOW_END);
                current.setEndReason(EndReason.FETCH_TASKS_FAIL);
                core.notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, current);
            }
        });
    }
}
