/*
 * Runs one background pre-download job through the tkd downloader library and keeps the job, its
 * persisted cache and the listeners in step with what the downloader reports. scheduleDownload and
 * startTasks queue startTask on the shared task executor. startTask checks status, files,
 * permission, space, retry delay and network in order, and only when every check passes does
 * startDownload hand each pending package to the downloader and register this object as its
 * listener. Downloader callbacks arrive in onDownloadStatusChanged, which updates the matching
 * package, saves it through infoCache, reports it, notifies listeners and advances the job status.
 * stop queues pauseTask, while destroy unhooks the listener, pauses inline, resets the inherited
 * job and deletes temp files.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.notifier.BgDownloadNotifier;
import com.belmeno.mgpa.bgdownload.report.PreDownloadReporter;
import com.belmeno.mgpa.bgdownload.strategy.BaseDownloader;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.TkdDownload;
import com.tencent.tkd.downloader.TkdDownloaderConfig;

import java.io.File;
import java.util.Map;

/**
 * Implements DownloadListener so downloader callbacks land in onDownloadStatusChanged; the private
 * constructor and InstanceHolder leave one instance, shared by every caller.
 */
public class PreDownloadCoreImp extends BaseDownloader implements DownloadListener {
    /**
     * Time of the last throttled info push in notifyProgressIfDue; starting at 0 lets the first
     * unforced call pass the 1000 ms check.
     */
    private long lastNotifyTime = 0;
    /**
     * Saves each package's state through savePkgInfo and supplies the persisted JSON that
     * getCachedInfo returns before anything is held in memory.
     */
    final PreDownloadModel infoCache;
    /**
     * Stays false until startTasks or destroy runs; once true, getCachedInfo reads the in-memory
     * job even when it has no file tasks.
     */
    private boolean useMemoryCache = false;
    /**
     * Built lazily by ensureDownloader and then kept; stays null while the control role is NONE or
     * creation throws.
     */
    private ITkdDownloader downloader;

    /**
     * Shared by scheduleDownload and refreshTasks, which set its next task to startTask or null
     * before each queueing.
     */
    private  final Task infoNotifyTask = new InfoNotifyTask(this);

    /**
     * The first failing check ends the job with FOLLOW_END and its EndReason, and startDownload
     * runs only when none fails; for example an allowed job with enough space but a retry interval
     * of 30 ends as DELAY_RETRY.
     */
    private final Task startTask = new Task() {
        @Override
        public void run() {
            LogUtil.d("MGPA-PreDownloadCoreImp", "[DownloadTask]: execute downloadTask");
            try {
                // Compares ordinals, so this depends on the declaration order of
                // PreDownloadJobStatus; a job still before INFO_FETCH_END only logs and no status
                // is sent.
                if (PreDownloadCoreImp.this.job.getStatus().ordinal() < PreDownloadJobStatus.INFO_FETCH_END.ordinal()) {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: not fetch download task.");
                } else if (!PreDownloadCoreImp.this.job.hasUnfinishedFiles()) {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: no tasks.");
                    PreDownloadCoreImp.this.job.setEndReason(EndReason.NO_TASKS);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (!PreDownloadCoreImp.this.job.isAllowDownload()) {
                    // A disallowed job that still has a retry interval ends as DELAY_RETRY rather
                    // than NO_ALLOW.
                    if (job.getRetryIntervalTime() > 0) {
                        LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: retry after while.");
                        PreDownloadCoreImp.this.job.setEndReason(EndReason.DELAY_RETRY);
                    } else {
                        LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: don't allow download.");
                        PreDownloadCoreImp.this.job.setEndReason(EndReason.NO_ALLOW);
                    }
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (!hasEnoughSpace()) {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: don't enough space");
                    PreDownloadCoreImp.this.job.setEndReason(EndReason.NO_SPACE);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (job.getRetryIntervalTime() > 0) {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: retry after while.");
                    PreDownloadCoreImp.this.job.setEndReason(EndReason.DELAY_RETRY);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (!BgPreDownloadManager.mConfig.isCanMobileNet() && !DeviceUtil.isWifiConnect()) {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[startDownload]: no allow download without WiFi.");
                    PreDownloadCoreImp.this.job.setEndReason(EndReason.INCORRECT_NETWORK);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else {
                    startDownload();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Pauses each downloader task that belongs to the job and is neither paused nor complete; stop
     * queues it, while destroy runs it inline on the calling thread.
     */
    private final Task pauseTask = new Task() {
        @Override
        public void run() {
            try {
                if (ensureDownloader()) {
                    BgDownloadNotifier.getInstance().onTotalProgressChange(-1);

                    for (DownloadTaskInfo tinfo : downloader.getAllDownloadList()) {
                        // Records whose url is not in the job are left running untouched here.
                        PreDownloadPkg pkg = PreDownloadCoreImp.this.job.getPkgByUrl(tinfo.url);
                        if (pkg != null
                                && !tinfo.downloadStatus.equals(DownloadStatus.PAUSE)
                                && !tinfo.downloadStatus.equals(DownloadStatus.COMPLETE)) {
                            downloader.pauseDownload(tinfo.url);
                            pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PAUSE);

                            PreDownloadCoreImp.this.infoCache.savePkgInfo(pkg);


                            // "fp" marks a pause issued from here, unlike the "p" appended when
                            // the downloader reports a pause itself.
                            pkg.progressTrace.append("_").append(tinfo.progress);
                            pkg.progressStatTrace.append("_").append("fp");
                        }
                    }

                    // One unthrottled push of the whole job JSON after the loop, not one per
                    // paused task.
                    BgDownloadNotifier.getInstance().notifyCurrentBgDownloadInfo(job.toJsonString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hands the shared TaskExecutor to the base class and creates the persistence model once for
     * the singleton.
     */
    private PreDownloadCoreImp() {
        super(TaskExecutor.getInstance());
        infoCache = new PreDownloadModel();
    }

    /**
     * Sends each inherited listener the status and a converted snapshot of the package; a null
     * package notifies no one.
     */
    private void notifyFileStatus(PreDownloadPkg.DownloadStatus status, PreDownloadPkg pkg) {
        if (pkg != null) {
            for (IPreDownloadJobListener listener : listeners) {
                listener.onPreDownloadFileStatusChange(status, PreDownloadJobInfo.PreDownloadPkgInfo.convertFrom(pkg));
            }
        }
    }

    /**
     * Deletes downloader records whose url the given job does not hold, so earlier jobs' records
     * do not linger; the temp-file sweep runs whenever the job has no file tasks, even if the
     * downloader could not be obtained.
     */
    void clearHistoryTasks(PreDownloadJob jobInfo) {
        if (ensureDownloader()) {
            for (DownloadTaskInfo tkdDownloadInfo : downloader.getAllDownloadList()) {
                PreDownloadPkg bgPreDownloadPkgInfo = jobInfo.getPkgByUrl(tkdDownloadInfo.url);
                if (bgPreDownloadPkgInfo == null) {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[clearHistoryTask]: " + tkdDownloadInfo.fileName + " is no in native jobInfo, delete.");
                    downloader.deleteDownload(tkdDownloadInfo.url);
                }
            }
        }
        if (!jobInfo.hasFileTasks()) {
            deleteTempFiles();
        }
    }

    /**
     * Pushes at most once per 1000 ms unless forced; with unforced calls at 0, 400 and 1000 ms
     * only the first and last push, and forced pushes also restart the interval.
     */
    private void notifyProgressIfDue(boolean force) {
        if (force || System.currentTimeMillis() - lastNotifyTime >= 1000) { // 1s刷新一次
            lastNotifyTime = System.currentTimeMillis();
            BgDownloadNotifier.getInstance().notifyCurrentBgDownloadInfo(job.toJsonString());
        }
    }

    /**
     * Sweeps only the top level of the configured download path; listFiles returns null when the
     * path is missing or not a directory, and then nothing is done.
     */
    private void deleteTempFiles() {
        File downloadPathRootDir = new File(BgPreDownloadManager.mConfig.getDownloadPath());
        final String tkdTempSuffix = ".tkddtmp";
        File[] files = downloadPathRootDir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(tkdTempSuffix)) {
                    boolean delResult = file.delete();
                    // Each deletion is reported with its result and code "3", whether or not it
                    // succeeded.
                    PreDownloadReporter.reportFile(file, delResult, "3");
                }
            }
        }
    }

    /**
     * Returns false when the control role is NONE or building throws; otherwise it builds once,
     * allowing one download at a time, and later calls reuse the instance.
     */
    private boolean ensureDownloader() {
        boolean bEnsure = false;
        try {
            if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                LogUtil.d("MGPA-PreDownloadCoreImp", "[ensureTkdDownloader]: fail by CtrlRole = NONE");
            } else {
                if (downloader == null) {
                    TkdDownloaderConfig.Builder config = new TkdDownloaderConfig.Builder().maxDownloadCountSameTime(1);
                    // Catching Error lets an SDK without these builder methods, which would throw
                    // a linkage error, still build with the one-download limit.
                    try {
                        config.isSingleSlice(true)
                                .isAutoResumeByWiFi(BgPreDownloadManager.mConfig.isAutoResumeByWiFi())
                                .limitedSpeed(BgPreDownloadManager.mConfig.getLimitedSpeed() * 1024L);
                    } catch (Error noSupportError) {
                        LogUtil.e("MGPA-PreDownloadCoreImp", "[PreDownloadPkg]: download sdk not support: " +
                                "single slice / auto resume by WiFi / limited speed config.");
                    }

                    downloader = TkdDownload.downloader(AppUtil.getAppContext(), config.build());
                }
                bEnsure = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e("MGPA-PreDownloadCoreImp", "[Downloader]: get fail");
        }
        return bEnsure;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on first use of InstanceHolder, once and with
     * thread-safe class initialization.
     */
    public static PreDownloadCoreImp getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // Requires twice the total size of the job in free space.
    private boolean hasEnoughSpace() {
        // Bytes already in the download directory count toward the budget: a 1 GB job needs 2 GB,
        // so 1.5 GB free plus 0.6 GB already there passes.
        return job.getTotalSize() * 2L <= DownloadEnv.getAvailableSpace()
                + FileUtil.getFileSize(new File(DownloadEnv.getDownloadDir()));
    }

    private void notifyTotalProgress() {
        BgDownloadNotifier.getInstance().onTotalProgressChange(job.getTotalProgress());
    }

    /**
     * Registers as listener, then starts every package not COMPLETE or FAILED, marking FAILED on a
     * non-zero start code and PROGRESS on zero.
     */
    private void startDownload() {
        if (ensureDownloader()) {
            downloader.addDownloadListener(this);
            boolean haveFailed = false;
            boolean haveComplete = false;
            for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {
                PreDownloadPkg pkg = entry.getValue();
                // FAILED packages are not retried here; they keep their status.
                if (pkg.getDownloadStatus() != PreDownloadPkg.DownloadStatus.COMPLETE && pkg.getDownloadStatus() != PreDownloadPkg.DownloadStatus.FAILED) {
                    int ret = downloader.startDownload(pkg.getFileInfo());
                    LogUtil.e("MGPA-PreDownloadCoreImp", "[tkdStartDownload]: start code: " + ret);
                    if (ret != 0) {
                        haveFailed = true;
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
                    } else {
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                    }
                }
            }
            // Second pass: a record the downloader already holds as COMPLETE whose file exists
            // marks its package complete at 100 and saves it.
            for (DownloadTaskInfo tinfo : downloader.getAllDownloadList()) {
                PreDownloadPkg pkg = job.getFileTasks().get(tinfo.url);
                if (pkg != null) {
                    if (tinfo.downloadStatus == DownloadStatus.COMPLETE) {
                        String localFilePath = tinfo.folderPath + File.separator + tinfo.fileName;
                        // A COMPLETE record whose file is gone is skipped, so its package keeps
                        // the status from the first loop.
                        if (!FileUtil.checkFileExsits(localFilePath)) {
                            continue;
                        }
                        LogUtil.d("MGPA-PreDownloadCoreImp", tinfo.fileName + " tkd down complete, and file exist");
                        haveComplete = true;
                        pkg.progress = 100;
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                        infoCache.savePkgInfo(pkg);
                    }
                }
            }
            // Any failure or completion forces an immediate push past the 1 s throttle.
            if (haveFailed || haveComplete) {
                notifyProgressIfDue(true);
            }
            // Short-circuit order: when the FAILED update succeeds, the COMPLETE update is not
            // tried, and FOLLOW_END is sent at most once.
            if ((haveFailed && job.tryUpdateJobStatus(PreDownloadPkg.DownloadStatus.FAILED))
                    || (haveComplete && job.tryUpdateJobStatus(PreDownloadPkg.DownloadStatus.COMPLETE))) {
                notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
            }
        }
    }

    @Override
    public synchronized void startTasks() {
        // Only queues the task; the flag below is set before the task has run.
        taskExecutor.execute(this.startTask);

        useMemoryCache = true;
    }

    @Override
    public long getTotalDownloadedSize() {
        // Sums each package's downloadedSize, for example 3 MB and 5 MB give 8 MB; an exception
        // mid-loop returns the partial sum.
        long count = 0;
        try {
            for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {
                PreDownloadPkg pkg = entry.getValue();
                count += pkg.downloadedSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public synchronized void scheduleDownload() {
        // With no unfinished files, infoNotifyTask is queued with startTask as its next task;
        // otherwise startTask is queued directly.
        if (!job.hasUnfinishedFiles()) {
            infoNotifyTask.setNextTask(startTask);
            taskExecutor.execute(infoNotifyTask);
        } else {
            taskExecutor.execute(this.startTask);
        }
    }

    @Override
    public void refreshTasks() {
        // Acts only when no files are unfinished, queuing infoNotifyTask with no next task;
        // otherwise it does nothing.
        if (!job.hasUnfinishedFiles()) {
            infoNotifyTask.setNextTask(null);
            taskExecutor.execute(infoNotifyTask);
        }
    }

    @Override
    public synchronized void deletePreDownloadFiles(String[] fileKeyList) {
        // Does nothing at all when the downloader cannot be obtained, not even the whole-job path
        // below.
        if (!ensureDownloader()) {
            return;
        }
        if (fileKeyList != null && fileKeyList.length > 0) {
            for (String fileKey : fileKeyList) {
                // Keys are looked up by file name, and the package's file info supplies the url
                // used with the downloader.
                PreDownloadPkg pkg = job.getPkgByFileName(fileKey);
                if (pkg != null && pkg.getFileInfo() != null) {
                    String url = pkg.getFileInfo().url;
                    DownloadTaskInfo downloadTaskInfo  = downloader.getDownload(url);
                    // A package with no downloader record is only logged and stays in the job.
                    if (downloadTaskInfo == null) {
                        LogUtil.d("MGPA-PreDownloadCoreImp", "[deletePreDownloadFiles]: task is not in history: " + fileKey);
                    } else {
                        String fileAbsPath = downloadTaskInfo.folderPath + File.separator + downloadTaskInfo.fileName;
                        // A record's file is deleted only when it is COMPLETE and present; the
                        // record and package are removed either way.
                        if (downloadTaskInfo.downloadStatus == DownloadStatus.COMPLETE && FileUtil.checkFileExsits(fileAbsPath)) {
                            boolean delResult = FileUtil.deleteFile(fileAbsPath);
                            PreDownloadReporter.reportFile(new File(fileAbsPath), delResult, "2");
                        }
                        downloader.deleteDownload(url);
                        job.removePkg(fileKey);
                    }
                } else {
                    LogUtil.d("MGPA-PreDownloadCoreImp", "[deletePreDownloadFiles]: task is not in current list:" + fileKey);
                }
            }
        } else {
            // A null or empty list clears everything: destroy pauses and resets the job first,
            // then completed files of every downloader record are deleted, including records of no
            // job; the records themselves remain.
            destroy();
            for (DownloadTaskInfo downloadTaskInfo : downloader.getAllDownloadList()) {
                String fileAbsPath = downloadTaskInfo.folderPath + File.separator + downloadTaskInfo.fileName;
                if (downloadTaskInfo.downloadStatus == DownloadStatus.COMPLETE && FileUtil.checkFileExsits(fileAbsPath)) {
                    boolean delResult = FileUtil.deleteFile(fileAbsPath);
                    PreDownloadReporter.reportFile(new File(fileAbsPath), delResult, "2");
                }
            }
        }
    }

    @Override
    public synchronized void destroy() {
        // The listener goes first: the downloader tells of the pause below on its own thread, and
        // a pause heard after the reset would be taken for a task of no job and deleted.
        if (ensureDownloader()) {
            downloader.removeDownloadListener(this);
        }
        // The downloads are paused here and now, while the job still knows their urls.
        pauseTask.run();
        // The reset comes after pausing; setting the flag then makes getCachedInfo return the
        // reset in-memory job rather than the persisted cache.
        job.reset();
        useMemoryCache = true;

        deleteTempFiles();
    }

    @Override
    public DownloaderLibType getLibType() {
        return DownloaderLibType.OWN;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public String getPreDownloadInfo() {
        return job.toJsonString();
    }

    public String getCachedInfo() {
        // The persisted cache is read only while memory holds no file tasks and neither startTasks
        // nor destroy has run; after either, an empty job in memory is returned instead.
        String cachePkgInfo;
        if (!job.hasFileTasks() && !useMemoryCache) {
            cachePkgInfo = infoCache.getBgPreDownloadFromCache();
        } else {
            LogUtil.d("MGPA-PreDownloadCoreImp", "[getBgPreDownloadFromCache]: turn to get from memory.");
            cachePkgInfo = getPreDownloadInfo();
        }
        return cachePkgInfo;
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadTaskInfo downloadTaskInfo) {
        if (downloadTaskInfo != null && downloadStatus != null) {
            if (!ensureDownloader()) {
                return;
            }

            try {
                PreDownloadPkg pkg = job.getPkgByUrl(downloadTaskInfo.url);
                if (pkg == null) {
                    downloader.deleteDownload(downloadTaskInfo.url);
                    LogUtil.w("MGPA-PreDownloadCoreImp", "[onDownloadStatusChanged]: task not in PreDownloadJob :"
                            + downloadTaskInfo.fileName + " deleted.");
                    return;
                }
                LogUtil.debug("MGPA-PreDownloadCoreImp[onDownloadStatusChanged]: fileName: %s; status: %s; progress: %s; speed: %s",
                        downloadTaskInfo.fileName, downloadStatus, downloadTaskInfo.progress, DownloadEnv.formatSpeed(downloadTaskInfo.speed));

                String errorCode = "";
                // errorCode stays empty when the downloader gives no error detail.
                if (downloadTaskInfo.errorDetail != null) {
                    errorCode = String.valueOf(downloadTaskInfo.errorDetail.errCode);
                }

                boolean isNeedInfoNotify = false; // 是否通知文件下载信息变更
                switch (downloadStatus) {
                    case CREATE:
                        // CREATE copies progress and size but sends no progress notification.
                        pkg.progress = downloadTaskInfo.progress;
                        pkg.downloadedSize = downloadTaskInfo.downloadedSize;
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.CREATED);
                        break;
                    case START:
                        pkg.progressTrace.append("_").append(downloadTaskInfo.progress);
                        pkg.progressStatTrace.append("_").append("s");

                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.START);
                        pkg.progress = downloadTaskInfo.progress;
                        pkg.downloadedSize = downloadTaskInfo.downloadedSize;
                        notifyTotalProgress();

                        PreDownloadReporter.reportPkgDownload("0", pkg, "", downloadTaskInfo.speed, "1", errorCode, "", downloadTaskInfo.downloadedSize);
                        break;
                    case PROGRESS:
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                        pkg.downloadedSize = downloadTaskInfo.downloadedSize;
                        // Size updates on every PROGRESS callback, but progress saving and
                        // notifying happen only when the percentage changes.
                        if (pkg.progress != downloadTaskInfo.progress) {
                            pkg.progress = downloadTaskInfo.progress;
                            notifyTotalProgress();

                            // Trace sampling: with 20 last recorded, 27 is skipped, 30 is recorded
                            // as a multiple of 10, and a jump from 30 to 41 is recorded as more
                            // than 10 above.
                            if (downloadTaskInfo.progress % 10 == 0 || downloadTaskInfo.progress > pkg.lastReportedProgress + 10) {
                                pkg.lastReportedProgress = downloadTaskInfo.progress;
                                pkg.progressTrace.append("_").append(downloadTaskInfo.progress);
                                pkg.progressStatTrace.append("_").append("d");
                            }
                            infoCache.savePkgInfo(pkg);

                        }
                        break;
                    case PAUSE:
                        pkg.progressTrace.append("_").append(downloadTaskInfo.progress);
                        pkg.progressStatTrace.append("_").append("p");

                        pkg.progress = downloadTaskInfo.progress;
                        pkg.downloadedSize = downloadTaskInfo.downloadedSize;
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                        infoCache.savePkgInfo(pkg);
                        notifyTotalProgress();

                        PreDownloadReporter.reportPkgDownload("0", pkg, "", downloadTaskInfo.speed, "1", errorCode, "", downloadTaskInfo.downloadedSize);
                        break;
                    case COMPLETE:
                        pkg.progressTrace.append("_").append(downloadTaskInfo.progress);

                        pkg.progress = downloadTaskInfo.progress;
                        pkg.downloadedSize = downloadTaskInfo.downloadedSize;
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                        // Hashes the file at the package's folder and name and compares it,
                        // ignoring case, with the expected MD5; a null hash counts as a mismatch.
                        File pkgFile = new File(pkg.getFileInfo().folderPath, pkg.getFileInfo().fileName);
                        String fileMd5 = FileUtil.calcMD5(pkgFile);
                        String reportResult = "1";
                        // Cleared so a verified completion reports no error even if the downloader
                        // supplied one.
                        errorCode = "";
                        // A mismatch deletes the file, turns the package FAILED and reports result
                        // "0" with code "-1002".
                        if (fileMd5 == null || !fileMd5.equalsIgnoreCase(pkg.getPkgMd5())) {
                            LogUtil.d("MGPA-PreDownloadCoreImp", "[onDownloadStatusChanged]: " + downloadTaskInfo.fileName + " download complete. but md5 is error,so delete.");
                            pkgFile.delete();
                            pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
                            pkg.progressStatTrace.append("_").append("f");

                            reportResult = "0";
                            errorCode = "-1002";
                        } else {
                            pkg.progressStatTrace.append("_").append("c");
                        }

                        infoCache.savePkgInfo(pkg);
                        notifyTotalProgress();

                        PreDownloadReporter.reportPkgDownload("0", pkg, "", downloadTaskInfo.speed, reportResult, errorCode, "", downloadTaskInfo.downloadedSize);
                        isNeedInfoNotify = true;
                        break;
                    case FAILED:
                        LogUtil.e("MGPA-PreDownloadCoreImp", downloadTaskInfo.fileName + " download failed!!!  " + errorCode);

                        pkg.progressTrace.append("_").append(downloadTaskInfo.progress);
                        pkg.progressStatTrace.append("_").append("f");

                        pkg.progress = downloadTaskInfo.progress;
                        pkg.downloadedSize = downloadTaskInfo.downloadedSize;
                        pkg.errorDetail = errorCode;

                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
                        infoCache.savePkgInfo(pkg);
                        notifyTotalProgress();

                        PreDownloadReporter.reportPkgDownload("0", pkg, "", downloadTaskInfo.speed, "0", errorCode, "", downloadTaskInfo.downloadedSize);
                        isNeedInfoNotify = true;
                        break;
                }
                // COMPLETE and FAILED force the push; other statuses go through the 1 s throttle.
                notifyProgressIfDue(isNeedInfoNotify);
                notifyFileStatus(pkg.getDownloadStatus(), pkg);

                // The job status is sent only when tryUpdateJobStatus returns true, and it sends
                // the job's new status, not the package's.
                if (job.tryUpdateJobStatus(pkg.getDownloadStatus())) {
                    notifyJobStatus(job.getStatus(), job);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String queryTask(boolean fromCache) {
        // Both branches go through getInstance, which is this same singleton.
        return fromCache ? getInstance().getCachedInfo() : getInstance().getPreDownloadInfo();
    }


    @Override
    public synchronized void stop() {
        // Pausing happens asynchronously; the listener stays registered, so later PAUSE callbacks
        // still update the packages.
        taskExecutor.execute(this.pauseTask);
    }

    private static class InstanceHolder {
        private static final PreDownloadCoreImp INSTANCE = new PreDownloadCoreImp();
    }
}
