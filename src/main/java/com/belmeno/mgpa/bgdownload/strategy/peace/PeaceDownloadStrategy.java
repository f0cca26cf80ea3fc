/*
 * Drives background pre-download through one shared PeaceLoader. Public entry points post
 * runnables onto the task executor, and these start or stop the loader and move the job through
 * its statuses. A self-reposting poll runner calls loader.poll() every 500 ms while active. The
 * inner callback rebuilds the job from the reported file list, tracks per-file sizes to compute
 * traffic, updates package progress, reports each package and the total, and ends the job with
 * FOLLOW_END. Runners and callback share the loading and fetching flags: loading stops startLoad
 * from being called twice, and fetching marks a refresh that should stop once the file list
 * arrives.
 */
package com.belmeno.mgpa.bgdownload.strategy.peace;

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
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Peace 预下载实现
 */
public class PeaceDownloadStrategy extends BaseDownloader implements DownloadStrategy {
    /**
     * Static, so all instances share one loader, and each instance's constructor registers its own
     * callback on it.
     */
    static PeaceLoader loader = new PeaceLoader();
    /**
     * Set only by fetchRunner; when true, onDownloadInit stops the loader and polling once the
     * file list arrives, so a refresh fetches info without downloading. startTasks and
     * scheduleDownload clear it so a start carries on into downloading.
     */
    boolean fetching = false;
    /**
     * First size seen per file (putIfAbsent in recordFileSize); paired with endSizes to get the
     * bytes downloaded since then.
     */
    ConcurrentHashMap<String/*fileName*/, Long/*startFileSize*/> startSizes = new ConcurrentHashMap<>();
    /**
     * Latest size per file, overwritten on each progress callback and set to the package's full
     * size on completion.
     */
    ConcurrentHashMap<String/*fileName*/, Long/*finalFileSize*/> endSizes = new ConcurrentHashMap<>();
    /**
     * True after startLoad succeeded, so runners skip a second startLoad; the stop, error and
     * success paths clear it. Volatile because both the runners and the callback write it.
     */
    private volatile boolean loading = false;
    // 每 500ms 轮询一次 loader
    private final Runnable pollRunner = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after each poll, so it keeps running until stopPolling removes it
            // from the executor.
            loader.poll();
            taskExecutor.postDelayed(this, 500L);
        }
    };
    Runnable fetchRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("MGPA-AbsDownloadCore", "[mFetchRunner]");

            // With the service switch off, the job ends at once with NO_ALLOW and the loader is
            // never touched.
            if (!PreDownloadService.isOpen()) {
                LogUtil.d("MGPA-AbsDownloadCore", "[mFetchRunner]: BgPreDownload Service func is not open.");
                //通知状态：服务未开启，结束 FOLLOW_END
                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setEndReason(EndReason.NO_ALLOW);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                return;
            }
            //通知状态：开始拉取信息 INFO_FETCH_START
            job.setStatus(PreDownloadJobStatus.INFO_FETCH_START);
            notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, job);
            if (!loading) {
                // Set before startLoad so the init callback that follows knows this load is only a
                // fetch.
                fetching = true;
                loading = loader.startLoad();
                // A false return from startLoad leaves loading false, so a later runner will try
                // again, and ends this job with DOWNLOAD_ERROR.
                if (!loading) {
                    LogUtil.e("MGPA-AbsDownloadCore", "[mFetchRunner]: starLoad fail.");
                    job.setEndReason(EndReason.DOWNLOAD_ERROR);
                    job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                }
            }
        }
    };
    Runnable startRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("MGPA-AbsDownloadCore", "[mStartRunner]");

            if (!PreDownloadService.isOpen()) {
                LogUtil.d("MGPA-AbsDownloadCore", "[mStartRunner]: BgPreDownload Service func is not open.");
                //通知状态：服务未开启，结束 FOLLOW_END
                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setEndReason(EndReason.NO_ALLOW);
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                return;
            }
            //通知状态：任务刚创建时先进入 INFO_FETCH_START
            if (job.getStatus() == PreDownloadJobStatus.JOB_CREATE) {
                job.setStatus(PreDownloadJobStatus.INFO_FETCH_START);
                notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_START, job);
            }
            // Unlike fetchRunner this leaves fetching untouched, so the init callback keeps the
            // loader running into the download.
            if (!loading) {
                loading = loader.startLoad();
                if (!loading) {
                    LogUtil.e("MGPA-AbsDownloadCore", "[mStartRunner]: starLoad fail.");
                    job.setEndReason(EndReason.DOWNLOAD_ERROR);
                    job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                }
            }
        }
    };
    Runnable stopRunner = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("MGPA-AbsDownloadCore", "[mStopRunner]");
            // Clears loading first so a later start or refresh calls startLoad again, then pauses
            // in-flight packages and republishes the job status, now DOWNLOAD_PAUSE.
            loading = false;
            loader.stopLoad();
            pauseDownloads();
            notifyJobStatus(job.getStatus(), job);
        }
    };

    public PeaceDownloadStrategy() {
        super(TaskExecutor.getInstance());
        loader.setCallback(new PeaceDownloadCallback());
    }

    /**
     * Empties the existing job and adds one package per name, pairing names with sizes by index.
     * If the arrays differ in length, the extra entries of the longer one are ignored.
     */
    private PreDownloadJob resetJob(String[] filenames, long[] fileSizes) {
        // Reuses the existing job object when present, so holders of job see the new package list.
        // Example: names [a, b, c] with sizes [10, 20] give packages a=10 and b=20.
        if (job == null) {
            job = new PreDownloadJob();
        }
        job.reset();
        job.setAllowDownload(true);
        job.setRetryIntervalTime(0);
        int length = Math.min(filenames.length, fileSizes.length);
        for (int k = 0; k < length; k++) {
            PreDownloadPkg entity = new PreDownloadPkg(filenames[k], "", filenames[k], fileSizes[k], "", false);
            job.addPkg(entity);
        }
        job.setStatus(PreDownloadJobStatus.INFO_FETCH_END);
        job.setEndReason(EndReason.NONE);
        return job;
    }

    /**
     * Bytes downloaded since the file was first seen. Example: progress first reported at 400 and
     * later at 1000 gives 600; a file with either size missing gives 0.
     */
    private long calculateDownloadSize(PreDownloadPkg pkg) {
        if (pkg == null) {
            LogUtil.d("MGPA-AbsDownloadCore", "[calculateFileDownloadSize]: pkg is null");
            return 0;
        }
        Long startSize = startSizes.get(pkg.getFileName());
        Long endSize = endSizes.get(pkg.getFileName());
        //增量 = 结束大小 - 起始大小，任一缺失则为0
        return (startSize != null && endSize != null) ? endSize - startSize : 0;
    }

    private void markComplete(String fileName) {
        PreDownloadPkg entity = job.getPkgByFileName(fileName);
        if (entity != null) {
            //返回下载成功时记录下载完成后的 file size
            endSizes.put(fileName, entity.getFileSize());
            long fileDownloadSize = calculateDownloadSize(entity);
            entity.progress = 100;
            entity.downloadedSize = entity.getFileSize();
            entity.progressTrace.append("_").append(entity.progress);
            entity.progressStatTrace.append("_").append("c");
            entity.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
            //进度上报 每个预下载包的下载信息
            PreDownloadReporter.reportPkgDownload("0", entity, "", 0, "1", "", "", fileDownloadSize);
        }
    }

    private void markFailed(String fileName, int errorCode) {
        PreDownloadPkg entity = job.getPkgByFileName(fileName);
        if (entity != null) {
            entity.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
            entity.progressTrace.append("_").append(entity.progress);
            entity.progressStatTrace.append("_").append("f");
            //进度上报 每个预下载包的下载信息
            PreDownloadReporter.reportPkgDownload("0", entity, "", 0, "0", String.valueOf(errorCode), "", 0);
        }
    }

    /**
     * Ignores empty names. The first call per file fixes its start size, and every call moves its
     * end size.
     */
    private void recordFileSize(String filename, long fileSize) {
        if (!StringUtil.isEmpty(filename)) {
            startSizes.putIfAbsent(filename, fileSize);
            endSizes.put(filename, fileSize);
        }
    }

    private void reportDownloadStart(String filename, long progress, long total) {
        // Integer percent, truncated: 250 of 1000 gives 25. A total of 0 or less leaves 0 and
        // avoids dividing by zero.
        int percent = 0;
        if (total > 0) {
            percent = (int) (((float) progress / total) * 100);
        }
        // Acts only while the job is in DOWNLOAD_START, marking the package START with an "s"
        // trace entry.
        if (job.getStatus() == PreDownloadJobStatus.DOWNLOAD_START) {
            //下载开始上报
            PreDownloadPkg entity = job.getPkgByFileName(filename);
            if (entity != null) {
                entity.progressTrace.append("_").append(percent);
                entity.progressStatTrace.append("_").append("s");
                entity.downloadedSize = progress;
                entity.setDownloadStatus(PreDownloadPkg.DownloadStatus.START);
                //进度上报 每个预下载包的下载信息
                PreDownloadReporter.reportPkgDownload("0", entity, "", 0, "1", "", "", 0);
            }

        }
    }

    private void reportProgress(String fileName, long progress, long total) {
        int percent = 0;
        if (total > 0) {
            percent = (int) (((float) progress / total) * 100);
        }
        PreDownloadPkg entity = job.getPkgByFileName(fileName);
        if (entity != null) {
            entity.progress = percent;
            entity.downloadedSize = progress;
            entity.setDownloadStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
            //下载进度每增长10以上记录一次
            if ((entity.progress - entity.lastReportedProgress) >= 10) {
                entity.lastReportedProgress = entity.progress;
                entity.progressTrace.append("_").append(entity.progress);
                entity.progressStatTrace.append("_").append("d");
            }
        }
    }

    private long calculateTotalSize() {
        long downloadSize = 0;
        // Sums the per-package deltas; any exception while iterating yields 0 rather than a
        // partial sum.
        try {
            for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {
                //单个预下载包 下载的流量
                PreDownloadPkg entity = entry.getValue();
                downloadSize += calculateDownloadSize(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadSize = 0;
        }
        return downloadSize;
    }

    private void startPolling() {
        taskExecutor.execute(pollRunner);
    }

    private void stopPolling() {
        taskExecutor.removeCallbacks(pollRunner);
    }

    /**
     * Only packages in START or PROGRESS become PAUSE; completed or failed ones keep their status,
     * while the job as a whole is set to DOWNLOAD_PAUSE either way.
     */
    private void pauseDownloads() {
        for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {
            PreDownloadPkg entity = entry.getValue();
            if (entity.getDownloadStatus() == PreDownloadPkg.DownloadStatus.PROGRESS
                    || entity.getDownloadStatus() == PreDownloadPkg.DownloadStatus.START) {
                entity.setDownloadStatus(PreDownloadPkg.DownloadStatus.PAUSE);
            }
        }
        job.setStatus(PreDownloadJobStatus.DOWNLOAD_PAUSE);
    }

    @Override
    public void onCreate(Service mgpaService) {
        loader.init(mgpaService);
    }

    @Override
    public void onDestroy(Service mgpaService) {
        loader.release();
    }

    @Override
    public void startTasks() {
        // Clears fetching so the init callback does not stop the loader, then starts the poll loop
        // alongside the start runner.
        fetching = false;
        taskExecutor.execute(startRunner);
        startPolling();
    }

    @Override
    public String queryTask(boolean fromCache) {
        // query, 返回实时状态
        return job.toJsonString();
    }

    @Override
    public void deletePreDownloadFiles(String[] fileList) {

    }

    @Override
    public void refreshTasks() {
        // Runs the fetch-only path: fetchRunner sets fetching, so the load stops once file info
        // arrives.
        taskExecutor.execute(fetchRunner);
        startPolling();
    }

    @Override
    public void stop() {
        // Polling is removed directly here, while the loader itself is stopped inside stopRunner
        // on the executor.
        taskExecutor.execute(stopRunner);
        stopPolling();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void scheduleDownload() {
        // Same sequence as startTasks.
        fetching = false;
        taskExecutor.execute(startRunner);
        startPolling();
    }

    @Override
    public long getTotalDownloadedSize() {
        return calculateTotalSize();
    }

    @Override
    public DownloaderLibType getLibType() {
        return DownloaderLibType.PEACE;
    }

    @Override
    public boolean isSupported() {
        // Support depends only on whether the shared loader reports itself ready.
        return loader.isReady();
    }

    private class PeaceDownloadCallback implements PreDownloadCallback {

        @Override
        public void onDownloadInit(String[] filenames, final long[] fileSizes, final int errorCode) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadInit] filenames: %s fileSize: %s errorCode: %s", Arrays.toString(filenames), Arrays.toString(fileSizes), errorCode);

            // A load started by refreshTasks ends here: the loader and polling stop once the file
            // list is known.
            if (fetching) {
                fetching = false;
                //没用了则关闭loader的Peace
                loading = false;
                loader.stopLoad();
                stopPolling();
            }
            //任务重置
            job = resetJob(filenames, fileSizes);
            //更新状态：拉取结束 INFO_FETCH_END
            notifyJobStatus(PreDownloadJobStatus.INFO_FETCH_END, job);
        }

        @Override
        public void onDownloadProgress(String fileName, long progress, long total) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadProgress]: fileName: %s, nowSize: %d, totalSize: %d", fileName, progress, total);
            // Records the size before any status change, so traffic accounting sees every progress
            // callback.
            recordFileSize(fileName, progress);
            // When tryUpdateJobStatus returns true, the job status is republished after the
            // package update; otherwise only the package's progress fields change.
            if (job.tryUpdateJobStatus(PreDownloadPkg.DownloadStatus.PROGRESS)) {
                if (job.getStatus() == PreDownloadJobStatus.DOWNLOAD_START) {
                    //进度上报下载开始
                    reportDownloadStart(fileName, progress, total);
                } else {
                    //更新进度
                    reportProgress(fileName, progress, total);
                }
                //通知当前状态
                notifyJobStatus(job.getStatus(), job);
            }else {
                //更新进度
                reportProgress(fileName, progress, total);
            }
        }

        @Override
        public void onDownloadError(int errorCode) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadError]: errorCode: %d", errorCode);

            //没用了则关闭loader的Peace
            loading = false;
            loader.stopLoad();
            // Code 70254641 ends the job as NO_TASKS, reported with flag "1" and "no task"; every
            // other code ends it with DOWNLOAD_ERROR and flag "0".
            if (errorCode == 70254641) {
                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setEndReason(EndReason.NO_TASKS);
                PreDownloadReporter.reportPkgDownload("0", null, "totalTAG", 0, "1", String.valueOf(errorCode), "no task", 0);
            } else {
                PreDownloadReporter.reportPkgDownload("0", null, "totalTAG", 0, "0", String.valueOf(errorCode), "", 0);
                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setEndReason(EndReason.DOWNLOAD_ERROR);
            }
            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
            stopPolling();
        }

        @Override
        public void onDownloadReturn(String fileName, int errorCode) {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadReturn]: fileName: %s, errorCode: %d", fileName, errorCode);

            // Zero marks the file complete; any other code fails only that package and leaves the
            // job running.
            if (errorCode == 0) {
                markComplete(fileName);
            } else {
                markFailed(fileName, errorCode);
            }
        }

        @Override
        public void onDownloadSuccess() {
            LogUtil.debug("MGPA-AbsDownloadCore[onDownloadSuccess]");

            //没用了则关闭loader的Peace
            loading = false;
            loader.stopLoad();
            String info = "";
            // A job with no packages ends as NO_TASKS, otherwise as DOWNLOAD_COMPLETE, and the
            // total report carries the sum of all package deltas.
            if (!job.hasFileTasks()) {
                job.setEndReason(EndReason.NO_TASKS);
                info = "no task";
            } else {
                job.setEndReason(EndReason.DOWNLOAD_COMPLETE);
            }
            PreDownloadReporter.reportPkgDownload("0", null, "totalTAG", 0, "1", "", info, calculateTotalSize());
            job.setStatus(PreDownloadJobStatus.FOLLOW_END);
            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
            stopPolling();
        }
    }
}
