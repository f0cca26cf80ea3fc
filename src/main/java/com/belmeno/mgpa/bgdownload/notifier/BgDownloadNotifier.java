package com.belmeno.mgpa.bgdownload.notifier;

import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Tells the game side how the pre-download goes: the total progress in percent (-1 when
 * paused or when there are no files) and the job's JSON. The game side's
 * BgPreDownloadCallbackImpl (com.belmeno.mgpa.download, game-side pre-download issue) takes them
 * from here once it is in the build; until then they are only logged.
 */
public class BgDownloadNotifier {
    private static final String TAG = "MGPA-BgDownloadNotifier";

    private BgDownloadNotifier() {
    }

    public static BgDownloadNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void onTotalProgressChange(int progress) {
        LogUtil.d(TAG, "[onTotalProgressChange]: " + progress);
    }

    public void notifyCurrentBgDownloadInfo(String info) {
        LogUtil.d(TAG, "[notifyCurrentBgDownloadInfo]: " + info);
    }

    private static class InstanceHolder {
        private static final BgDownloadNotifier INSTANCE = new BgDownloadNotifier();
    }
}
