/*
 * A start step for CommonDownloadFunction. run asks the function's model for job jobId on the
 * function's scheduler, stores the result in the function and continues the chain.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * CommonDownloadFunction's start: fetches the task job named jobId from the job server, hands it
 * to the function as its job, then runs the next task.
 */
class CommonDownloadRequest extends Task.StartRequest {
    private final CommonDownloadFunction function;

    CommonDownloadRequest(CommonDownloadFunction function) {
        this.function = function;
    }

    @Override
    public void run() {
        function.model.requestTaskDownload(jobId, function.scheduler, new PreDownloadModel.ResultCallback<PreDownloadJob>() {
            @Override
            public void onSuccess(PreDownloadJob job) {
                // Stored before runNextTask, so the next task already sees the fetched job.
                function.job = job;
                runNextTask();
            }

            @Override
            public void onError(int errorCode) {
                LogUtil.e("MGPA-CommonDownloadRequest", "[onError]: fetch task " + jobId + " fail: " + errorCode);
                // On failure the chain stops here. runNextTask is not called, and only the end
                // reason of the job the function already held is set.
                function.job.setEndReason(EndReason.FETCH_TASKS_FAIL);
            }
        });
    }
}
