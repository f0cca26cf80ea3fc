/*
 * A process-wide relay. The game-side callback is set through setCallback, and both notify methods
 * log the value, then pass it on through a local copy of the volatile field.
 */
package com.belmeno.mgpa.bgdownload.notifier;

import com.belmeno.mgpa.download.BgPreDownloadCallbackImpl;
import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Tells the game side how the pre-download goes: the total progress in percent (-1 when
 * paused or when there are no files) and the job's JSON. They go to the game side's
 * BgPreDownloadCallbackImpl once the game has set one (in the game's process); without one they
 * are only logged.
 */
public class BgDownloadNotifier {
    private static final String TAG = "MGPA-BgDownloadNotifier";
    private volatile BgPreDownloadCallbackImpl callback;

    private BgDownloadNotifier() {
    }

    public static BgDownloadNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * null removes the callback, after which events are only logged.
     */
    public void setCallback(BgPreDownloadCallbackImpl callback) {
        this.callback = callback;
    }

    public void onTotalProgressChange(int progress) {
        LogUtil.d(TAG, "[onTotalProgressChange]: " + progress);
        // Read into a local, so a concurrent setCallback(null) between the check and the call
        // cannot cause a NullPointerException.
        BgPreDownloadCallbackImpl impl = callback;
        if (impl != null) {
            impl.onTotalProgressChange(progress);
        }
    }

    public void notifyCurrentBgDownloadInfo(String info) {
        LogUtil.d(TAG, "[notifyCurrentBgDownloadInfo]: " + info);
        BgPreDownloadCallbackImpl impl = callback;
        if (impl != null) {
            impl.notifyCurrentBgDownloadInfo(info);
        }
    }

    private static class InstanceHolder {
        private static final BgDownloadNotifier INSTANCE = new BgDownloadNotifier();
    }
}
