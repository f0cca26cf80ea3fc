/*
 * Adapts the DolphinEngine singleton to the DownloadStrategy interface. Public calls post
 * runnables onto the shared TaskExecutor; these ask the engine to check for or stop updates. A
 * self-rescheduling runnable polls the engine, and an inner listener turns engine callbacks into
 * job and package state, reports and job-status notifications. A fetch through refreshTasks only
 * gathers version info, and polling is cancelled when onGetNewVersion arrives. A start sets
 * startRequested, so that same callback returns true to the engine and keeps polling. The job is
 * rebuilt on each new-version callback, with at most one package sized by the bytes still needed.
 */
package com.belmeno.mgpa.bgdownload.strategy.dolphin;

import android.app.Service;

import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.bgdownload.core.PreDownloadService;
import com.belmeno.mgpa.bgdownload.core.TaskExecutor;
import com.belmeno.mgpa.bgdownload.report.PreDownloadReporter;
import com.belmeno.mgpa.bgdownload.strategy.BaseDownloader;
import com.belmeno.mgpa.bgdownload.strategy.DownloadStrategy;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.Map;

public class DolphinDownloader extends BaseDownloader implements DownloadStrategy {

    private static final String TAG = "TGPA-DolphinDownloader";

    /**
     * Set when an info-only fetch is issued and cleared on the one error code the listener treats
     * as non-ending; here it is read only for logging.
     */
    boolean fetchCalled = false;
    /**
     * One-shot flag: startRunner sets it before checkUpdate, and onGetNewVersion returns its value
     * to the engine and clears it.
     */
    boolean startRequested = false;

    /**
     * Overall bytes from the latest stage-95 progress, reset to 0 on each new version;
     * getTotalDownloadedSize returns it and every report from this class carries it.
     */
    private long downloadedSize = 0;

    private class DolphinListener implements DolphinObserver4TGPA {

        @Override
        public void onError(long errorCode) {

            LogUtil.debug(TAG + "[onError]: " + errorCode);

            String reason="";

            // This code only clears fetchCalled: no report is sent, no package is failed, polling
            // is not cancelled and the job does not end.
            if(errorCode == 221249538L) {
                LogUtil.d(TAG, "[onError]: just do not continue download, callFetch: " + fetchCalled);
                fetchCalled = false;
            }else {

                if(errorCode == 154140722L) {
                    LogUtil.d(TAG, "[onError]: APK too old.");
                    reason = "apk too old";
                }

                // Summary report for the whole download under the name totalTAG with state "0";
                // failPackages then sends one failure report per package.
                PreDownloadReporter.reportPkgDownload("0",
                        null,
                        "totalTAG",0,"0",String.valueOf(errorCode),reason,downloadedSize);

                failPackages(errorCode);

                // Removes any queued pollRunner so polling stops once the job has ended.
                taskExecutor.removeCallbacks(pollRunner);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
            }
        }

        @Override
        public boolean onGetNewVersion(long absTotalSize, long needDownloadSize, String fileInfo) {

            LogUtil.debug("[onGetNewVersion]: remoteSize:%d needDownloadSize:%d fileInfo: %s",absTotalSize,needDownloadSize,fileInfo);

            // Example: after startRunner the flag is true, so it is cleared, polling continues and
            // true is returned. After fetchRunner alone it is false, so queued polls are removed
            // and false is returned.
            boolean downloadRequested = startRequested;
            if(downloadRequested) {
                startRequested = false;
            } else {
                taskExecutor.removeCallbacks(pollRunner);
            }

            downloadedSize = 0;

            // Replaces the whole job object and drops earlier package traces; listeners are then
            // notified with the new job.
            job = createJob(absTotalSize, needDownloadSize, fileInfo);

            notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_END, job);

            return downloadRequested;
        }

        @Override
        public void onProgress(int stage, long needSize, long downloadedSize) {

            LogUtil.debug(TAG + "[onProgress]: curVersionStage:%d needDownloadSize:%d downloadedSize: %d",stage,needSize,downloadedSize);

            // Only stage 95 changes any state; other stages are only logged.
            if(stage == 95) {
                DolphinDownloader.this.downloadedSize = downloadedSize;

                // When tryUpdateJobStatus returns true, packages are started if the job is now
                // DOWNLOAD_START and updated otherwise, then the status is notified. When it
                // returns false, packages are only updated, with no notification.
                if(job.tryUpdateJobStatus(PreDownloadPkg.DownloadStatus.PROGRESS)) {
                    if(job.getStatus() == PreDownloadJobStatus.DOWNLOAD_START) {
                        startPackages(needSize, downloadedSize);
                    }else{
                        updatePackages(needSize, downloadedSize);
                    }
                    notifyJobStatus(job.getStatus(), job);
                }else{
                    updatePackages(needSize, downloadedSize);
                }

            }
        }

        @Override
        public void onSuccess() {

            LogUtil.debug(TAG + "[onSuccess]");

            PreDownloadReporter.reportPkgDownload("0",
                    null,"totalTAG",0,"1", "","", downloadedSize);

            completePackages();

            taskExecutor.removeCallbacks(pollRunner);

            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
        }
    }

    private final Runnable pollRunner = new Runnable() {

        @Override
        public void run() {

            // Re-posts itself every 150 ms while poll() returns true; the first false, or a
            // removeCallbacks, ends the loop.
            if (DolphinEngine.getInstance().poll()) {
                taskExecutor.postDelayed(this, 150);
            }
        }
    };

    private final Runnable fetchRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "[mFetchRunner]");

            // With the service closed, the job ends at once with NO_ALLOW and the engine is never
            // asked.
            if (!PreDownloadService.isOpen()) {
                LogUtil.d(TAG,"[mFetchRunner]: BgPreDownload Service func is not open.");

                // job is dereferenced without a null check, so a job must exist before this runs.
                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setEndReason(EndReason.NO_ALLOW);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);

            } else {

                fetchCalled = true;

                job.setStatus(PreDownloadJobStatus.INFO_FETCH_START);

                notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, job);

                // startRequested stays unset, so the coming onGetNewVersion returns false and
                // cancels polling.
                DolphinEngine.getInstance().checkUpdate();
            }
        }
    };

    private final Runnable startRunner = new Runnable() {
        @Override
        public void run() {

            LogUtil.d(TAG, "[mStartRunner]");

            if (!PreDownloadService.isOpen()) {
                LogUtil.d(TAG,"[mStartRunner]: BgPreDownload Service func is not open.");

                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setEndReason(EndReason.NO_ALLOW);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);

            } else {

                // The engine is stopped before the flag is set and checkUpdate is called, so the
                // restart goes through a fresh version check whose callback sees startRequested
                // true.
                DolphinEngine.getInstance().stopUpdate();

                startRequested = true;

                // Only a freshly created job is moved to INFO_FETCH_START here; a job past that
                // keeps its status until the callback replaces it.
                if(job.getStatus() == PreDownloadJobStatus.JOB_CREATE) {
                    job.setStatus(PreDownloadJobStatus.INFO_FETCH_START);
                    notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, job);
                }

                DolphinEngine.getInstance().checkUpdate();
            }
        }
    };

    private final Runnable stopRunner = new Runnable() {
        @Override
        public void run() {

            LogUtil.d(TAG, "[mStopRunner]");

            // Stopping does not remove pollRunner, so polling continues until poll() returns
            // false.
            DolphinEngine.getInstance().stopUpdate();

            pausePackages();

            // The status sent is DOWNLOAD_PAUSE, which pausePackages has just set.
            notifyJobStatus(job.getStatus(), job);
        }
    };

    private PreDownloadJob createJob(long absTotalSize, long needDownloadSize, String fileInfo) {

        PreDownloadJob preDownloadJob = new PreDownloadJob();
        preDownloadJob.setAllowDownload(true);
        preDownloadJob.setRetryIntervalTime(0);
        preDownloadJob.setAbsTotalSize(absTotalSize);

        // Example: needDownloadSize 5000 gives one package named dolphinFile_5000; a value of 0 or
        // less gives a job with no packages, so the later package loops do nothing.
        if (needDownloadSize > 0) {
            String fileName = "dolphinFile_" + needDownloadSize;
            preDownloadJob.addPkg(new PreDownloadPkg(fileName, "", fileName, needDownloadSize, "",false));
        }

        preDownloadJob.setStatus(PreDownloadJobStatus.INFO_FETCH_END);
        preDownloadJob.setEndReason(EndReason.NONE);

        return preDownloadJob;
    }

    private void failPackages(long errorCode) {

        // Each package gets a _<progress> and _f trace entry and its own failure report before the
        // job's end reason is chosen.
        for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {

            PreDownloadPkg pkg = entry.getValue();

            pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);

            pkg.progressTrace.append("_").append(pkg.progress);
            pkg.progressStatTrace.append("_").append("f");

            PreDownloadReporter.reportPkgDownload("0",
                    pkg,"",0,"0",String.valueOf(errorCode),"",downloadedSize);
        }

        job.setStatus(PreDownloadJobStatus.FOLLOW_END);
        // The code the listener labels apk too old gives APK_TOO_OLD; every other error reaching
        // here gives DOWNLOAD_ERROR.
        if(errorCode == 154140722L) {
            job.setEndReason(EndReason.APK_TOO_OLD);
        }else{
            job.setEndReason(EndReason.DOWNLOAD_ERROR);
        }
    }

    private void startPackages(long absSize, long downloadedSize) {

        int count = job.getFileTasks().size();
        int percent=0;
        if(absSize > 0) {
            // Float division keeps the ratio from truncating to zero: 250 of 1000 gives 25. Bytes
            // are split evenly, so 2 packages and 250 bytes give each 125.
            percent = (int)((downloadedSize/(float)absSize) * 100);
        }
        long pkgDownloadedSize = 0;

        if(count > 0) {
            pkgDownloadedSize = downloadedSize/count;
        }

        // Re-checks DOWNLOAD_START, so a call in any other status changes nothing.
        if (job.getStatus() == PreDownloadJobStatus.DOWNLOAD_START) {

            for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {

                PreDownloadPkg pkg = entry.getValue();

                pkg.progressTrace.append("_").append(percent);
                pkg.progressStatTrace.append("_").append("s");
                pkg.downloadedSize = pkgDownloadedSize;

                pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.START);

                // Each package report carries the overall downloadedSize, not the per-package
                // share.
                PreDownloadReporter.reportPkgDownload("0",
                        pkg, "", 0, "1", "", "",downloadedSize);
            }
        }
    }

    private void updatePackages(long absSize, long downloadedSize) {

        int count = job.getFileTasks().size();
        int percent=0;
        if(absSize > 0) {
            percent = (int)((downloadedSize/(float)absSize) * 100);
        }
        long pkgDownloadedSize = 0;
        if(count > 0) {
            pkgDownloadedSize = downloadedSize/count;
        }

        for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {

            PreDownloadPkg pkg = entry.getValue();

            // Progress and per-package size are overwritten on every call, while the trace grows
            // only in steps of 10 or more.
            pkg.progress = percent;
            pkg.downloadedSize = pkgDownloadedSize;

            pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
            // Record a progress point only after every 10 percent gained
            if(pkg.progress - pkg.lastReportedProgress >= 10){
                // The baseline moves to the current percent, not up by exactly 10: from 20, the
                // values 25 and 29 add nothing, 31 appends _31 and _d, and the next threshold
                // becomes 41.
                pkg.lastReportedProgress = pkg.progress;
                pkg.progressTrace.append("_").append(pkg.progress);
                pkg.progressStatTrace.append("_").append("d");
            }
        }
    }

    private void startPolling() {
        // Runs the first poll through execute; later polls are rescheduled by pollRunner itself.
        taskExecutor.execute(pollRunner);
    }

    private void pausePackages() {

        for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {

            PreDownloadPkg pkg = entry.getValue();

            PreDownloadPkg.DownloadStatus downloadStatus = pkg.getDownloadStatus();

            // Only started or in-progress packages become PAUSE; failed or complete ones keep
            // their status, yet the job is set to DOWNLOAD_PAUSE in every case.
            if (downloadStatus == PreDownloadPkg.DownloadStatus.PROGRESS ||
                    downloadStatus == PreDownloadPkg.DownloadStatus.START) {

                pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PAUSE);
            }
        }

        job.setStatus(PreDownloadJobStatus.DOWNLOAD_PAUSE);
    }

    private void completePackages() {

        for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {

            PreDownloadPkg pkg = entry.getValue();

            pkg.progress = 100;
            pkg.downloadedSize = pkg.getFileSize();
            pkg.progressTrace.append("_").append(pkg.progress);
            pkg.progressStatTrace.append("_").append("c");

            pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);

            // Each completion report carries the overall downloadedSize from the last progress
            // callback, not the file size just assigned.
            PreDownloadReporter.reportPkgDownload("0",
                    pkg,"",0,"1", "","",downloadedSize);
        }

        job.setStatus(PreDownloadJobStatus.FOLLOW_END);
        job.setEndReason(EndReason.DOWNLOAD_COMPLETE);
    }

    public DolphinDownloader() {

        super(TaskExecutor.getInstance());

        // Each construction sets the engine's debug level in debug mode and registers a new
        // listener on the shared singleton.
        if (AppDataUtil.isDebugMode()) {
            DolphinEngine.getInstance().setDebugLevel(0);
        }

        DolphinEngine.getInstance().setObserver(new DolphinListener());
    }

    @Override
    public DownloaderLibType getLibType() {
        return DownloaderLibType.KOG;
    }

    @Override
    public boolean isSupported() {
        // Support depends only on the engine reporting that it is ready.
        return DolphinEngine.getInstance().isReady();
    }

    @Override
    public void onCreate(Service service) {
        DolphinEngine.getInstance().onServiceCreate(service);
    }

    @Override
    public void onDestroy(Service service) {
        DolphinEngine.getInstance().onServiceDestroy();
    }

    @Override
    public String queryTask(boolean fromCache) {

       // fromCache is ignored; this returns the current job as JSON.
       return job.toJsonString();
    }

    @Override
    public void deletePreDownloadFiles(String[] fileNames) {

    }

    @Override
    public void refreshTasks() {
        // Fetch only: the coming onGetNewVersion sees startRequested false and cancels the polling
        // started here.
        taskExecutor.execute(fetchRunner);
        startPolling();
    }

    @Override
    public void scheduleDownload() {
        taskExecutor.execute(startRunner);
        startPolling();
    }

    @Override
    public void stop() {
        taskExecutor.execute(stopRunner);
    }

    @Override
    public void startTasks() {
        // Identical to scheduleDownload: both post startRunner and begin polling.
        taskExecutor.execute(startRunner);
        startPolling();
    }

    @Override
    public void destroy() {

    }

    @Override
    public long getTotalDownloadedSize() {
        // Overall bytes from the latest stage-95 callback; 0 after a new version until progress
        // arrives.
        return downloadedSize;
    }
}
