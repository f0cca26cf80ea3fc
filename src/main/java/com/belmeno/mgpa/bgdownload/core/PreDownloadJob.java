/*
 * Holds one pre-download job. The job is a set of PreDownloadPkg entries indexed both by URL and
 * by file name, with a running byte total, a job status and an end reason. The two static
 * factories turn a server response body into a job. They fold the server's speed cap into the
 * shared BgPreDownloadManager config before adding each package. As packages report progress,
 * pause, failure or completion, tryUpdateJobStatus works out the job-level status from every
 * package's stored state and reports whether it changed. toJsonString and getTotalProgress
 * summarise the same package map for callers.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg.DownloadStatus;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadJob {
    // 1: sdk_download, 2: task_download
    public int jobType = 1;
    /**
     * Keyed by package URL. This is the map that every status scan, progress average and JSON
     * export iterates, and getFileTasks returns the field itself to callers.
     */
    private final HashMap<String, PreDownloadPkg> fileTasks = new HashMap<>(8); // <url , PreDownloadPkg>
    /**
     * A second index over the same package objects, keyed by file name; addPkg and removePkg keep
     * it in step with fileTasks.
     */
    private final HashMap<String, PreDownloadPkg> pkgsByFileName = new HashMap<>(8);
    private EndReason endReason;
    private String errorDetail;
    private PreDownloadJobStatus status;
    /**
     * Running sum of package sizes kept by addPkg and removePkg; toJsonString computes its own
     * total from the map instead of reading this.
     */
    private long totalSize;
    private boolean isAllowDownload;
    private int retryIntervalTime;
    /**
     * Exported by toJsonString only when the chosen downloader is KOG; reset leaves it untouched.
     */
    private long absTotalSize;
    public PreDownloadJob() {
        // Every new job starts empty, in JOB_CREATE with EndReason.NONE.
        reset();
    }

    /**
     * Builds an sdk_download job (jobType 1). A missing isDownload means download is not allowed,
     * and a missing pkgList throws JSONException.
     */
    public static PreDownloadJob createSdkJob(JSONObject jsonBody) throws JSONException {
        PreDownloadJob job = new PreDownloadJob();
        job.setAllowDownload(jsonBody.optBoolean("isDownload"));
        job.jobType = 1;
        long cloudLimitedSpeed = jsonBody.optLong("maxSpeed", 0);
        long localLimitedSpeed = BgPreDownloadManager.mConfig.getLimitedSpeed();
        // When both limits are non-zero the smaller wins; otherwise the non-zero one is used, or 0
        // if both are 0. Example: cloud 500 and local 200 give 200; cloud 0 and local 200 give
        // 200; cloud -5 and local 200 give -5, which the next line turns into 100.
        long bgPreSpeed = cloudLimitedSpeed != 0 && localLimitedSpeed != 0 ? Math.min(cloudLimitedSpeed, localLimitedSpeed) : Math.max(cloudLimitedSpeed, localLimitedSpeed);
        if (bgPreSpeed < 0) bgPreSpeed = 100;
        // Writes back into the shared manager config, so the next job reads this result as its
        // local limit.
        BgPreDownloadManager.mConfig.setLimitedSpeed(bgPreSpeed);

        int retryIntervalTime = jsonBody.optInt("retryIntervalTime",0);
        job.setRetryIntervalTime(retryIntervalTime);

        JSONArray pkgList = jsonBody.getJSONArray("pkgList");
        for (int i = 0; i < pkgList.length(); ++i) {
            // Each pkgList entry must be a JSON object; the cast fails on any other element type.
            PreDownloadPkg pkg = PreDownloadPkg.fromJson((JSONObject) pkgList.get(i));
            job.addPkg(pkg);
        }
        return job;
    }

    /**
     * Same steps as createSdkJob, except that jobType is 2 and isDownload defaults to true when
     * absent.
     */
    public static PreDownloadJob createTaskJob(JSONObject jsonBody) throws JSONException {
        PreDownloadJob job = new PreDownloadJob();
        job.jobType = 2;
        job.setAllowDownload(jsonBody.optBoolean("isDownload", true));
        long cloudLimitedSpeed = jsonBody.optLong("maxSpeed", 0);
        long localLimitedSpeed = BgPreDownloadManager.mConfig.getLimitedSpeed();
        long bgPreSpeed = cloudLimitedSpeed != 0 && localLimitedSpeed != 0 ? Math.min(cloudLimitedSpeed, localLimitedSpeed) : Math.max(cloudLimitedSpeed, localLimitedSpeed);
        if (bgPreSpeed < 0) bgPreSpeed = 100;
        BgPreDownloadManager.mConfig.setLimitedSpeed(bgPreSpeed);

        int retryIntervalTime = jsonBody.optInt("retryIntervalTime",0);
        job.setRetryIntervalTime(retryIntervalTime);

        JSONArray pkgList = jsonBody.getJSONArray("pkgList");
        for (int i = 0; i < pkgList.length(); ++i) {
            PreDownloadPkg pkg = PreDownloadPkg.fromJson((JSONObject) pkgList.get(i));
            job.addPkg(pkg);
        }
        return job;
    }

    public int getRetryIntervalTime() {
        return retryIntervalTime;
    }

    public PreDownloadPkg getPkgByFileName(String fileName) {
        return pkgsByFileName.get(fileName);
    }

    public void setRetryIntervalTime(int retryIntervalTime) {
        this.retryIntervalTime = retryIntervalTime;
    }

    public void setAbsTotalSize(long absTotalSize) {
        this.absTotalSize = absTotalSize;
    }

    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    public void setStatus(PreDownloadJobStatus status) {
        this.status = status;
    }

    /**
     * Adds the package under both its URL and its file name and adds its size to totalSize; an
     * existing entry with the same URL or name is replaced in that map.
     */
    public void addPkg(PreDownloadPkg pkg) {
        totalSize += pkg.getFileSize();
        fileTasks.put(pkg.getFileInfo().url, pkg);
        pkgsByFileName.put(pkg.getFileInfo().fileName, pkg);
    }
    public void setAllowDownload(boolean download) {
        isAllowDownload = download;
    }

    /**
     * Maps one package's new state onto a job status by reading the states already stored on every
     * package, so the reporting package must carry its new state before this call. Returns true
     * only when the job status actually changes, so callers can notify on transitions alone.
     */
    public boolean tryUpdateJobStatus(DownloadStatus pkgStatus) {
        boolean isJobUpdated = false;
        LogUtil.debug("[tryUpdateJobStatus]: current: %s new: %s", status, pkgStatus);
        PreDownloadJobStatus newJobStatus = status;

        switch (pkgStatus) {
            case PROGRESS:
                // The first PROGRESS after the info fetch or a pause yields DOWNLOAD_START. Later
                // ones yield DOWNLOAD_PROGRESS, and once that status is set, further PROGRESS
                // calls return false.
                if (status == PreDownloadJobStatus.INFO_FETCH_END || status == PreDownloadJobStatus.DOWNLOAD_PAUSE) {
                    newJobStatus = PreDownloadJobStatus.DOWNLOAD_START;    // 暂停后重新开始下载
                } else {
                    newJobStatus = PreDownloadJobStatus.DOWNLOAD_PROGRESS;
                }
                // Any progress clears a previous end reason.
                endReason = EndReason.NONE;
                break;
            case PAUSE:
                // The job pauses only when no package is still in PROGRESS; otherwise the status
                // is kept. Inside the loop the local status shadows the field and holds the
                // package's state.
                boolean allPause = true;
                for (Map.Entry<String, PreDownloadPkg> stringPreDownloadPkgEntry : fileTasks.entrySet()) {
                    final PreDownloadPkg value = stringPreDownloadPkgEntry.getValue();
                    DownloadStatus status = value.getDownloadStatus();
                    if (status == DownloadStatus.PROGRESS) {
                        allPause = false;
                        break;
                    }
                }
                if (allPause) {
                    endReason = EndReason.NONE;
                    newJobStatus = PreDownloadJobStatus.DOWNLOAD_PAUSE ;
                }
                break;
            case FAILED:
                // A failure ends the job only once every package is COMPLETE or FAILED, and then
                // always with DOWNLOAD_ERROR; while any package is still running the status is
                // kept.
                boolean isAllEnd = true;
                for (Map.Entry<String, PreDownloadPkg> stringPreDownloadPkgEntry : fileTasks.entrySet()) {
                    final PreDownloadPkg value = stringPreDownloadPkgEntry.getValue();
                    DownloadStatus status = value.getDownloadStatus();
                    if (status != DownloadStatus.COMPLETE && status != DownloadStatus.FAILED) {
                        isAllEnd = false;
                    }
                }
                if (isAllEnd) {
                    endReason = EndReason.DOWNLOAD_ERROR;
                    newJobStatus = PreDownloadJobStatus.FOLLOW_END;
                }
                break;
            case COMPLETE:
                // Completion ends the job when every package is COMPLETE or FAILED; the reason is
                // DOWNLOAD_COMPLETE only if none failed. Example: COMPLETE plus FAILED gives
                // FOLLOW_END with DOWNLOAD_ERROR, and COMPLETE plus PROGRESS leaves the status
                // unchanged. With no packages the loop never runs, so the job ends as complete.
                boolean isAllComplete = true;
                boolean hasFailed = false;
                for (Map.Entry<String, PreDownloadPkg> stringPreDownloadPkgEntry : fileTasks.entrySet()) {
                    final PreDownloadPkg value = stringPreDownloadPkgEntry.getValue();
                    DownloadStatus status = value.getDownloadStatus();
                    if (status == DownloadStatus.FAILED) {
                        hasFailed = true;
                    }
                    if (status != DownloadStatus.COMPLETE && status != DownloadStatus.FAILED) {
                        isAllComplete = false;
                    }
                }
                if (isAllComplete) {
                    if (hasFailed) {
                        endReason = EndReason.DOWNLOAD_ERROR;
                    } else {
                        endReason = EndReason.DOWNLOAD_COMPLETE;
                    }
                    newJobStatus = PreDownloadJobStatus.FOLLOW_END;
                }
                break;
            // Any other package state keeps the job status, so the method returns false.
            default:
                break;
        }
        if (newJobStatus != status) {
            status = newJobStatus;
            isJobUpdated = true;
        }
        return isJobUpdated;
    }

    public EndReason getEndReason() {
        return endReason;
    }

    public PreDownloadPkg getPkgByUrl(String url) {
        return fileTasks.get(url);
    }

    public HashMap<String, PreDownloadPkg> getFileTasks() {
        return fileTasks;
    }

    /**
     * Looks the package up by file name, then drops the matching URL entry and subtracts its size;
     * an unknown name changes nothing.
     */
    public void removePkg(String filename) {
        PreDownloadPkg pkg = pkgsByFileName.remove(filename);
        if (pkg != null) {
            fileTasks.remove(pkg.getFileInfo().url);
            totalSize -= pkg.getFileSize();
        }
    }
    public PreDownloadJobStatus getStatus() {
        return status;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    /**
     * needBgPreDownload is 1 when at least one package is neither FAILED nor COMPLETE and has a
     * non-zero size. Example: sizes 100 COMPLETE and 200 PROGRESS give needBgPreDownload 1 and
     * totalSize 300.
     */
    public String toJsonString() {
        try {
            JSONObject jsonBody = new JSONObject();
            boolean bNeedBgPreDownload = false;
            JSONArray jsonArray = new JSONArray();
            long totalSize = 0;
            for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
                PreDownloadPkg pkg = entry.getValue();
                if (!bNeedBgPreDownload && pkg.getDownloadStatus() != DownloadStatus.FAILED && pkg.getDownloadStatus() != DownloadStatus.COMPLETE && pkg.getFileSize() != 0) {
                    bNeedBgPreDownload = true;
                }
                totalSize += pkg.getFileSize();
                jsonArray.put(pkg.toJson());
            }
            jsonBody.put("needBgPreDownload", bNeedBgPreDownload ? 1 : 0);
            jsonBody.put("totalSize", totalSize);
            jsonBody.put("fileList", jsonArray);
            // jobType is written only for task jobs, so the output for an sdk job has no jobType
            // key.
            if (jobType == 2) {
                jsonBody.put("jobType", jobType);
            }

            if (BgPreDownloadManager.getInstance().getChooseDownloader() == DownloaderLibType.KOG) {
                jsonBody.put("absTotalSize", absTotalSize);
            }
            return jsonBody.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            // On a JSON error the caller gets this fixed marker string instead of JSON.
            return "init_BgPreDownloadInfo";
        }
    }

    /**
     * Averages per-package progress with integer division and counts a FAILED package as 100, so a
     * failed file does not hold the total below completion. Example: progress 50, FAILED and 20
     * give (50 + 100 + 20) / 3 = 56. An empty job returns -1 before the division, so it never
     * divides by zero.
     */
    public int getTotalProgress() {
        int totalProgress = 0;
        if (!hasFileTasks()) {
            return -1;
        }
        int totalNum = fileTasks.size();
        for (Map.Entry<String, PreDownloadPkg> stringPreDownloadPkgEntry : fileTasks.entrySet()) {
            PreDownloadPkg value = stringPreDownloadPkgEntry.getValue();
            if (value.getDownloadStatus().equals(DownloadStatus.FAILED)) {    // 失败的文件算100
                totalProgress += 100;
                continue;
            }
            totalProgress += value.progress;
        }
        totalProgress = totalProgress / totalNum;
        LogUtil.i("MGPA-PreDownloadJobInfo", "getTotalProgress: " + totalProgress);
        return totalProgress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Returns true as soon as any package is in a state other than COMPLETE or FAILED, and false
     * for an empty job.
     */
    public boolean hasUnfinishedFiles() {
        for (Map.Entry<String, PreDownloadPkg> stringPreDownloadPkgEntry : fileTasks.entrySet()) {
            final PreDownloadPkg value = stringPreDownloadPkgEntry.getValue();
            DownloadStatus status = value.getDownloadStatus();
            if (status != DownloadStatus.COMPLETE && status != DownloadStatus.FAILED) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowDownload() {
        return isAllowDownload;
    }

    public boolean hasFileTasks() {
        return fileTasks.size() > 0;
    }

    /**
     * Clears both indexes together and restores the constructor defaults; jobType,
     * isAllowDownload, retryIntervalTime and absTotalSize keep their values.
     */
    public void reset() {
        fileTasks.clear();
        pkgsByFileName.clear();
        endReason = EndReason.NONE;
        errorDetail = "";
        status = PreDownloadJobStatus.JOB_CREATE;
        totalSize = 0;
    }

    @Override
    public String toString() {
        return "PreDownloadJob{" +
                "fileTasks=" + fileTasks +
                ", endReason=" + endReason +
                ", errorDetail='" + errorDetail + '\'' +
                ", status=" + status +
                ", totalSize=" + totalSize +
                ", isAllowDownload=" + isAllowDownload +
                '}';
    }
}
