/*
 * Wraps the pre-download core as a process-wide singleton that the game's pre-download helper
 * drives. init must come first: it builds the manager's config from the controller role and the
 * cloud token, prepares the download environment, and hands the manager the core held in mCore.
 * start, stop and updateBgPreDownloadNewTask go through the manager, while destroy and the queries
 * go straight to that same core, so all of them act on one shared job. startHotfix runs on the
 * task executor and does not touch the manager.
 */
package com.belmeno.mgpa.download;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.PreDownloadConfig;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.CommonDownloadFunction;
import com.belmeno.mgpa.bgdownload.core.PreDownloadCoreImp;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.mgpa.bgdownload.core.TaskExecutor;
import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.notifier.BgDownloadNotifier;
import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.PreDownloadConfig2;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The game side's hold on the pre-download: it runs the pre-download service's own core (the tkd
 * downloader, job list from the job server) in the game's process, with the game or the SDK as
 * its controller, and hotfix downloads through CommonDownloadFunction. Progress reaches the game
 * through BgPreDownloadCallbackImpl.
 */
class BgPreDownloadProxy {
    private static final String TAG = AppConfig.LOG_PREFIX + "-PreDownloadProxy";
    /**
     * Taken once when the singleton is built, so every method here works on the same core instance
     * that init gives the manager.
     */
    private final PreDownloadCoreImp mCore = PreDownloadCoreImp.getInstance();

    /**
     * The holder class is loaded on the first call, which builds the instance lazily and only
     * once, under the class-loading lock.
     */
    static BgPreDownloadProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * ctrlByGame: the game, not the SDK's Wi-Fi rule, decides when to download, so mobile data may
     * be used. whoCtrl "game" or "tgpa" names the controller; with any other value nobody
     * controls the download and the downloader is not made. The job server's token is the cloud
     * pre-download config's extra "token".
     */
    void init(boolean ctrlByGame, String whoCtrl) {
        // "game" gives GAME, "tgpa" gives TGPA, and null or "none" gives NONE. Calling equals on
        // the literal keeps a null whoCtrl from throwing.
        CtrlRole role = "game".equals(whoCtrl) ? CtrlRole.GAME : "tgpa".equals(whoCtrl) ? CtrlRole.TGPA : CtrlRole.NONE;
        PreDownloadConfig2 cloudConfig = ConfigManager.getInstance().config.preDownloadConfig;
        // Without a cloud pre-download config, the token passed on is the empty string.
        String token = cloudConfig == null ? "" : cloudConfig.extra.optString("token");
        LogUtil.d(TAG, "[init]: ctrlByGame: " + ctrlByGame + " role: " + role);
        // The environment is set up before getDownloadDir is read for the manager's config on the
        // next line.
        DownloadEnv.init();
        BgPreDownloadManager.getInstance().init(new PreDownloadConfig(ctrlByGame, DownloadEnv.getDownloadDir(), 0, token, role, false));
        // The core is attached only after init, so the manager already holds its config when the
        // core is set.
        BgPreDownloadManager.getInstance().setDownloadCore(mCore);
    }

    /** Fetches the job's file list when no file is left to download, without downloading. */
    void updateBgPreDownloadNewTask() {
        BgPreDownloadManager.getInstance().updateTask();
    }

    /**
     * Asks the server at url for the hotfix task of the game's version ({"ret":0,"data":
     * {"task_name":...}}) and downloads that task's files; an answer without one ends here.
     */
    void startHotfix(final String url) {
        // The HTTP post blocks, so the whole request runs on the executor and the caller returns
        // at once. Every failure, including a missing data object or task_name, ends in the catch
        // with a log line.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("pkg_name", AppUtil.getGamePackageName());
                    body.put("pkg_version", AppUtil.getAPPVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    JSONObject answer = new JSONObject(HttpsUtil.post(url, body.toString(), headers));
                    // A missing ret reads as -1, so only an explicit 0 goes on to the download.
                    if (answer.optInt("ret", -1) != 0) {
                        LogUtil.d(TAG, "[startHotfix]: no hotfix task: " + answer.optString("msg"));
                        return;
                    }
                    String taskName = answer.getJSONObject("data").getString("task_name");
                    LogUtil.d(TAG, "[startHotfix]: task " + taskName);
                    // The task name taken from the answer is the job that CommonDownloadFunction
                    // starts.
                    CommonDownloadFunction.getInstance().startJob(taskName);
                } catch (Exception e) {
                    LogUtil.e(TAG, "[startHotfix]: " + e);
                }
            }
        });
    }

    /** From now on the downloads' progress and info go to the game. */
    void setCallbackImpl() {
        BgDownloadNotifier.getInstance().setCallback(new BgPreDownloadCallbackImpl());
    }

    /** Fetches the job when its files are not known or all done, then downloads. */
    void start() {
        BgPreDownloadManager.getInstance().startFollow();
    }

    void stop() {
        BgPreDownloadManager.getInstance().stop();
    }

    /** Pauses the downloads and forgets the job. */
    void destroy() {
        mCore.destroy();
    }

    String getBgPreDownload() {
        // false answers from the job as it is known in this process.
        return mCore.queryTask(false);
    }

    /** Answers from what was saved while the job's files are not known in this process. */
    String getBgPreDownloadFromCache() {
        return mCore.queryTask(true);
    }

    /** The job's file list is known (or could not be had) and no file is left to download. */
    boolean isTasksAllFinish() {
        PreDownloadJob job = mCore.getJob();
        // Relies on the declaration order of PreDownloadJobStatus: every status declared at or
        // after INFO_FETCH_END counts as fetched, so reordering that enum changes this answer.
        return job.getStatus().ordinal() >= PreDownloadJobStatus.INFO_FETCH_END.ordinal() && !job.hasUnfinishedFiles();
    }

    private static class InstanceHolder {
        private static final BgPreDownloadProxy INSTANCE = new BgPreDownloadProxy();
    }
}
