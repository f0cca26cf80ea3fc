/*
 * A process-wide singleton between callers and the download core picked from the cloud config. It
 * stores the core in a volatile field and forwards start, stop, refresh, delete and listener calls
 * to it. It forwards the service's lifecycle only when the core is a DownloadStrategy. The
 * controller's config is a separate static field: init replaces it, and other classes read it
 * directly, for example when a file's download folder is set.
 */
package com.belmeno.mgpa.bgdownload;

import android.app.Service;

import com.belmeno.mgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.mgpa.bgdownload.strategy.BaseDownloader;
import com.belmeno.mgpa.bgdownload.strategy.DownloadStrategy;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

/**
 * Holds the download core that the cloud config chose and the controller's config, and forwards
 * to the core. Before a core is chosen, the calls do nothing and the job is an empty one.
 */
public class BgPreDownloadManager {
    private static final String TAG = "MGPA-BgPreDownloadManager";

    /**
     * The controller's config; until a controller hands one in, nobody controls the download.
     */
    public static volatile PreDownloadConfig mConfig = new PreDownloadConfig(false, "", 0, "", CtrlRole.NONE, false);

    /**
     * Null until setDownloadCore is called. Every forwarding method checks for null first, so
     * calls made before a core is chosen are ignored.
     */
    private volatile BaseDownloader mDownloadCore;

    private BgPreDownloadManager() {
    }

    public static BgPreDownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setDownloadCore(BaseDownloader core) {
        LogUtil.d(TAG, "[setDownloadCore]: " + (core == null ? null : core.getLibType()));
        mDownloadCore = core;
    }

    /**
     * The chosen core's type, or null before one is chosen.
     */
    public DownloaderLibType getChooseDownloader() {
        BaseDownloader core = mDownloadCore;
        return core == null ? null : core.getLibType();
    }

    /**
     * Takes the controller's config; false when there is none or it names no download directory.
     */
    public boolean init(PreDownloadConfig config) {
        // An empty download path is rejected because each PreDownloadPkg takes its download folder
        // from mConfig when it is constructed.
        if (config == null || StringUtil.isEmpty(config.getDownloadPath())) {
            return false;
        }
        // Replaces the static config for the whole process, so files created after this point go
        // to the new directory.
        mConfig = config;
        return true;
    }

    public void onCreate(Service service) {
        if (mDownloadCore instanceof DownloadStrategy) {
            ((DownloadStrategy) mDownloadCore).onCreate(service);
        }
    }

    public void onDestroy(Service service) {
        // The core is stopped before the strategy's own onDestroy, so downloads are paused before
        // the service-side teardown runs.
        BaseDownloader core = mDownloadCore;
        if (core != null) {
            core.stop();
        }
        if (core instanceof DownloadStrategy) {
            ((DownloadStrategy) core).onDestroy(service);
        }
    }

    public void registerDownloadStatusListener(IPreDownloadJobListener listener) {
        if (mDownloadCore != null) {
            mDownloadCore.registerDownloadStatusListener(listener);
        }
    }

    public void unregisterDownloadStatusListener(IPreDownloadJobListener listener) {
        if (mDownloadCore != null) {
            mDownloadCore.unregisterDownloadStatusListener(listener);
        }
    }

    /**
     * Fetches the job when its files are not known or all done, then downloads.
     */
    public void startFollow() {
        if (mDownloadCore != null) {
            mDownloadCore.scheduleDownload();
        }
    }

    public void stop() {
        if (mDownloadCore != null) {
            mDownloadCore.stop();
        }
    }

    /**
     * Fetches the job's file list again, without downloading.
     */
    public void updateTask() {
        if (mDownloadCore != null) {
            mDownloadCore.refreshTasks();
        }
    }

    public PreDownloadJobInfo getTasks() {
        BaseDownloader core = mDownloadCore;
        // With no core, an empty PreDownloadJob is converted, so callers always get an info object
        // and never null.
        return PreDownloadJobInfo.convertFrom(core == null ? new PreDownloadJob() : core.getJob());
    }

    /**
     * Deletes the named files and their download tasks; all of them when the list is empty.
     */
    public void cleanPreDownloadFile(String[] files) {
        if (mDownloadCore != null) {
            mDownloadCore.deletePreDownloadFiles(files);
        }
    }

    public long getDownloadedSize() {
        // Returns 0 before a core is chosen, the same as nothing downloaded.
        return mDownloadCore == null ? 0 : mDownloadCore.getTotalDownloadedSize();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that thread-safe without locking.
     */
    private static class InstanceHolder {
        private static final BgPreDownloadManager INSTANCE = new BgPreDownloadManager();
    }
}
