/*
 * Drives one background pre-download job from start to finish. startJob loads a single shared
 * request with the job id, links startTask after it and hands it to the TaskExecutor. startTask
 * checks, in order, that there are unfinished files, enough disk space and an allowed network,
 * then starts the downloads through a downloader that is created lazily. The same singleton is
 * registered as the downloader's listener, so each status callback finds its PreDownloadPkg by
 * URL, updates it and its trace strings, reports per-package state, and pushes total progress and
 * the job's JSON to the notifier. Completed files are checked against the package MD5, then either
 * deleted or moved into the hotfix directory.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.notifier.BgDownloadNotifier;
import com.belmeno.mgpa.bgdownload.report.PreDownloadReporter;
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
import java.util.List;
import java.util.Map;

/**
 * 文件下载控制：启动预下载任务，并实现 DownloadListener，作为关键的 Observer，最先知晓下载状态的变化，
 * 更新任务数据后通知外部。
 */
public class CommonDownloadFunction implements DownloadListener {

    private static final String TAG = "MGPA-CommonDownloadFunction";

    /**
     * Singleton.
     */
    private CommonDownloadFunction() {
    }

    /**
     * Holder idiom: the instance is built when InstanceHolder is first initialized, which happens
     * on the first call, and the JVM makes that initialization thread-safe.
     */
    public static CommonDownloadFunction getInstance() {
        return CommonDownloadFunction.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final CommonDownloadFunction INSTANCE = new CommonDownloadFunction();
    }

    /**
     * Null until ensureDownloader builds it successfully; after that it is reused by every start
     * and every callback.
     */
    private ITkdDownloader downloader;
    /**
     * Milliseconds of the last JSON push. Starting at 0 means the first throttled call always
     * passes the one-second check.
     */
    private long lastNotifyTime = 0L;


    /**
     * Job 代表着单次进入到预下载流程。
     */
    PreDownloadJob job = new PreDownloadJob();

    /**
     * Synchronized because every call writes into the same pendingRequest object; a later call
     * overwrites the jobId stored by an earlier one.
     */
    public synchronized void startJob(String jobId) {
        final Task.StartRequest request = pendingRequest;
        request.jobId = jobId;
        request.setNextTask(startTask);

        scheduler.execute(pendingRequest);
    }

    /**
     * A single request object, created with this instance and reused by every startJob call.
     */
    private final Task.StartRequest pendingRequest = new CommonDownloadRequest(this);

    /**
     * Runs the three checks in order; the first one that fails records its end reason and returns
     * without starting anything. When several conditions fail, NO_TASKS wins over NO_SPACE, which
     * wins over INCORRECT_NETWORK.
     */
    private final Task startTask = new Task() {
        @Override
        public void run() {
            LogUtil.d(TAG, "[DownloadTask]: execute downloadTask");
            try {

                // no task
                if(!job.hasUnfinishedFiles()) {
                    LogUtil.d(TAG,"[startDownload]: no tasks.");
                    job.setEndReason(EndReason.NO_TASKS);
                    return;
                }

                // no enough space
                if(!hasEnoughSpace()) {
                    LogUtil.d(TAG,"[startDownload]: don't enough space");
                    job.setEndReason(EndReason.NO_SPACE);
                    return;
                }

                // in the network condition without WiFi.
                if(!BgPreDownloadManager.mConfig.isCanMobileNet() && !DeviceUtil.isWifiConnect()) {
                    LogUtil.d(TAG,"[startDownload]: no allow download without WiFi.");
                    job.setEndReason(EndReason.INCORRECT_NETWORK);
                    return;
                }

                // Reached only when all checks pass; no end reason is set on this path.
                startAllDownloads();
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so a failure here leaves the job's end
                // reason as it was.
                e.printStackTrace();
            }
        }
    };

    final TaskExecutor scheduler = new TaskExecutor();

    final PreDownloadModel model = new PreDownloadModel();

    /**
     * 确保 downloader 在初始化或获取成功时，才返回 true
     * 需要在错误产生时，在日志中记录错误情况
     */
    private boolean ensureDownloader() {
        // Returns false whenever CtrlRole is NONE, even if a downloader already exists. Because
        // this runs on every callback, that role also causes every callback to be dropped.
        boolean result = false;
        try {
            if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                LogUtil.d(TAG,"[ensureTkdDownloader]: fail by CtrlRole = NONE");
                return false;
            }
            if (downloader == null) {
                // Allows only one download to run at a time.
                TkdDownloaderConfig.Builder builder = new TkdDownloaderConfig.Builder()
                        .maxDownloadCountSameTime(1);
                try {
                    // If the SDK lacks these builder methods it throws an Error, which is logged;
                    // the downloader is then built with only the concurrency limit. The configured
                    // speed is multiplied by 1024, so 512 becomes 524288.
                    builder.isSingleSlice(true)
                            .isAutoResumeByWiFi(BgPreDownloadManager.mConfig.isAutoResumeByWiFi())
                            .limitedSpeed(1024L * BgPreDownloadManager.mConfig.getLimitedSpeed());
                } catch (Error e) {
                    LogUtil.e(TAG,"[PreDownloadPkg]: download sdk not support: single slice / auto resume by WiFi / limited speed config.");
                }
                ITkdDownloader tempDownloader = TkdDownload.downloader(AppUtil.getAppContext(), builder.build());

                // Assigned only after a successful build, so a throw leaves the field null and the
                // next call tries again.
                downloader = tempDownloader;
            }
            result = true;

        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e(TAG, "[Downloader]: get fail");
        }
        return result;
    }

    /**
     * Requires twice the job's total size to fit in free space plus what the download directory
     * already holds. For example, total 100, free 120 and directory 90 gives 200 <= 210, which
     * passes; with a directory of 70 it is 200 > 190, which fails.
     */
    private boolean hasEnoughSpace() {
        return job.getTotalSize() * 2
                <= DownloadEnv.getAvailableSpace() + FileUtil.getFileSize(new File(DownloadEnv.getDownloadDir()));
    }

    private void startAllDownloads() {
        // When the downloader is unavailable nothing starts and no end reason is recorded.
        if(ensureDownloader()) {
            // A: 从 Model/Task 之中获取需要下载的文件，分别交给 Download 运行
            downloader.addDownloadListener(this);
            // A-a: 先启动模型对应的 task，更新状态
            for (Map.Entry<String, PreDownloadPkg> entry : job.getFileTasks().entrySet()) {
                // Every file not yet COMPLETE or FAILED is (re)started, including paused ones. A
                // non-zero start code marks the file FAILED and skips to the next one.
                PreDownloadPkg file = entry.getValue();
                if (file.getDownloadStatus() != PreDownloadPkg.DownloadStatus.COMPLETE
                        && file.getDownloadStatus() != PreDownloadPkg.DownloadStatus.FAILED) {
                    int code = downloader.startDownload(file.getFileInfo());
                    LogUtil.e(TAG, "[tkdStartDownload]: start code: " + code);
                    if(code != 0) {
                        // 0 表示成功
                        file.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
                        continue;
                    }
                    // Marked PROGRESS immediately, before any callback arrives.
                    file.setDownloadStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                }

            }
            // A-b: 再读取下载器中的全部任务，按 url 标记已下载完成且文件存在的任务
            List<DownloadTaskInfo> allTask = downloader.getAllDownloadList();
            PreDownloadPkg pkg;
            // Tasks the downloader knows about but that have no matching URL in the job are
            // ignored.
            for (final DownloadTaskInfo info : allTask) {
                pkg = job.getFileTasks().get(info.url);
                if (pkg == null) {
                    continue;
                }
                // A task counts as COMPLETE only if the downloader says so and the file exists at
                // folderPath/fileName. This overrides any status set in the loop above, including
                // FAILED from a bad start code.
                if (info.downloadStatus == DownloadStatus.COMPLETE
                        && FileUtil.checkFileExsits(info.folderPath + File.separator + info.fileName)) {
                    LogUtil.d(TAG, "[tkdStartDownload]: " + info.fileName + " tkd download complete, and file exist");
                    pkg.progress = 100;
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                }
            }
        }
    }


    /**
     * 下载状态变化回调：更新对应的 PreDownloadPkg，并上报、通知外部。
     */
    @Override
    public void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info) {
        // downloader 获取失败时忽略回调
        if (info == null || status == null || !ensureDownloader()) {
            return;
        }

        // Callbacks with a null info or status, or with no available downloader, are ignored
        // before this point.
        try {
            PreDownloadPkg pkg = job.getPkgByUrl(info.url);
            if (pkg == null) {
                LogUtil.w(TAG, "[onDownloadStatusChanged]: task not in PreDownloadJob :" + info.fileName + " deleted.");
                return;
            }

            LogUtil.debug(TAG+"[onDownloadStatusChanged]: fileName: %s; status: %s; progress: %s; speed: %s", info.fileName, status, info.progress, DownloadEnv.formatSpeed(info.speed)
            );

            // Left empty when there is no error detail; otherwise it holds the error code as text.
            String errStr = "";
            if (info.errorDetail != null) {
                errStr = String.valueOf(info.errorDetail.errCode);
            }
            // Stays true only for COMPLETE and FAILED. Every other status clears it, so the job
            // JSON is pushed for those only when the one-second throttle allows.
            boolean needNotify = true;
            switch (status) {
                case START:
                    // Each transition appends the current progress to progressTrace and a letter
                    // to progressStatTrace: s, d, c, f or p.
                    pkg.progressTrace.append("_").append(info.progress);
                    pkg.progressStatTrace.append("_").append("s");
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.START);
                    pkg.progress = info.progress;
                    pkg.downloadedSize = info.downloadedSize;
                    notifyTotalProgress();        // 马上通知
                    PreDownloadReporter.reportPkgState("0", pkg, "", info.speed, "1", errStr, "");
                    needNotify = false;
                    break;
                case PROGRESS:
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                    pkg.downloadedSize = info.downloadedSize;

                    // Total progress is recomputed only when the percentage actually changes, not
                    // on size-only updates.
                    if (pkg.progress != info.progress) {
                        pkg.progress = info.progress;
                        notifyTotalProgress();

                        // 进度日志的记录，约是按照 10% 的间隔来打记录的
                        if (info.progress % 10 == 0 || info.progress > pkg.lastReportedProgress + 10) {
                            pkg.lastReportedProgress = info.progress;
                            pkg.progressTrace.append("_").append(info.progress);
                            pkg.progressStatTrace.append("_").append("d");
                        }
                    }

                    needNotify = false;
                    break;
                case COMPLETE:
                    pkg.progressTrace.append("_").append(info.progress);
                    pkg.progress = info.progress;
                    pkg.downloadedSize = info.downloadedSize;
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                    // The path comes from the package's own file info, not from the callback's
                    // info.
                    File pkgFile = new File(pkg.getFileInfo().folderPath, pkg.getFileInfo().fileName);
                    String md5 = FileUtil.calcMD5(pkgFile);
                    String resultCode = "";
                    String success = "1";
                    // A null MD5 is treated as a mismatch, and the comparison ignores case. On a
                    // mismatch the file is deleted and the package is set to FAILED with code
                    // -1002, while its progress keeps the reported value.
                    if (md5 == null || !md5.equalsIgnoreCase(pkg.getPkgMd5())) {
                        LogUtil.d(TAG, "[onDownloadStatusChanged]: " + info.fileName + " download complete. but md5 is error,so delete.");
                        pkgFile.delete();
                        pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
                        success = "0";
                        resultCode = "-1002";
                        pkg.progressStatTrace.append("_").append("f");
                    } else {
                        pkg.progressStatTrace.append("_").append("c");
                       // 将下载好的文件转移至 Hotfix 应读取的文件位置下
                        File newFile = new File(AppUtil.getAppExFilesDir() + File.separator + pkg.hotfixDir, pkg.getFileInfo().fileName);
                        LogUtil.d(TAG, "[onDownloadStatusChanged]: " + info.fileName + " download hotfix complete. now move to dest path: " + newFile.getPath());

                        // Any file already at the destination is removed first, because
                        // File.renameTo can fail when the target exists.
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        boolean moved = pkgFile.renameTo(newFile);
                        LogUtil.d(TAG, "[onDownloadStatusChanged]: rename file " + moved);

                        // A failed move still reports success "1", but with code -1003, and the
                        // status stays COMPLETE.
                        if (!moved) {
                            resultCode = "-1003";
                        }
                    }
                    notifyTotalProgress();
                    PreDownloadReporter.reportPkgState("0", pkg, "", info.speed, success, resultCode, "");
                    break;
                case FAILED:
                    LogUtil.e(TAG, info.fileName + " download failed!!!  " + errStr);
                    pkg.progressTrace.append("_").append(info.progress);
                    pkg.progress = info.progress;
                    pkg.downloadedSize = info.downloadedSize;
                    // The error code text is kept on the package.
                    pkg.errorDetail = errStr;
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.FAILED);
                    pkg.progressStatTrace.append("_").append("f");
                    notifyTotalProgress();
                    PreDownloadReporter.reportPkgState("0", pkg, "", info.speed, "0", errStr, "");
                    break;
                case PAUSE:
                    pkg.progressTrace.append("_").append(info.progress);
                    pkg.progressStatTrace.append("_").append("p");
                    pkg.progress = info.progress;
                    pkg.downloadedSize = info.downloadedSize;
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                    notifyTotalProgress();
                    PreDownloadReporter.reportPkgState("0", pkg, "", info.speed, "1", errStr, "");
                    needNotify = false;
                    break;
                case CREATE:
                    // No break here, so execution falls into default. CREATE only updates the
                    // fields: it sends no report and no total-progress push.
                    pkg.progress = info.progress;
                    pkg.downloadedSize = info.downloadedSize;
                    pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.CREATED);
                    needNotify = false;
                default:
                    needNotify = false;
            }

            notifyDownloadInfo(needNotify);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes when forced, or when at least 1000 ms have passed since the last push. With the last
     * push at 5000, a call at 5600 is skipped and a call at 6000 is sent.
     */
    private void notifyDownloadInfo(boolean needNotify) {
        long nowTime = System.currentTimeMillis();
        if (needNotify || nowTime - lastNotifyTime >= 1 * 1000) {
            lastNotifyTime = nowTime;
            BgDownloadNotifier.getInstance().notifyCurrentBgDownloadInfo(job.toJsonString());
        }
    }


    /**
     * Unthrottled: it is pushed on every call.
     */
    private void notifyTotalProgress() {
        BgDownloadNotifier.getInstance().onTotalProgressChange(job.getTotalProgress());
    }
}
