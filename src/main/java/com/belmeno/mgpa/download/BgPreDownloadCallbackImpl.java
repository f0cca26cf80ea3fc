/*
 * Turns background pre-download progress into dispatched messages and forwards reports and
 * download info. Progress 0 to 99 dispatches the value under a fixed key; any other value
 * dispatches once, only if a progress message preceded it. Both paths stop when the config item is
 * absent or disabled.
 */
package com.belmeno.mgpa.download;

import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.common.constant.MessageType;
import com.belmeno.mgpa.config.DispatchMessage;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.report.BeaconReporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;

import java.util.HashMap;

public class BgPreDownloadCallbackImpl {
    /**
     * Show and hide both dispatch under this key, differing only in the progress text sent.
     */
    private int progressNotifyKey = -75;
    /**
     * Gates hideNotification, so out-of-range values such as 100 then 100 dispatch only once.
     */
    private boolean isShowingNotify = false;


    public void onFetchTaskSuccess() {}

    public void onTotalProgressChange(int progress) {
        // Example: 99 shows progress; 100 or -1 goes to hide.
        if (progress >= 0 && progress <= 99) {
            showNotification(progress);
        } else {
            hideNotification(progress);
        }

    }

    public void reportInGamePreDownload(HashMap<String, String> data) {
        // Mutates the caller's map, overwriting any existing scenesID.
        data.put("scenesID", CloudCtrl.getSceneId());
        BeaconReporter.report(BeaconEvent.VMP_IN_GAME_PRE_DOWNLOAD, data);
    }

    private boolean isBgPreDownloadConfigInvalid() {
        return ConfigManager.getInstance().configItems.bgPreDownload == null;
    }

    private void showNotification(int progress) {
        if (isBgPreDownloadConfigInvalid()) {
            return;
        }

        if (ConfigManager.getInstance().configItems.bgPreDownload.enabled) {
            isShowingNotify = true;
            MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(progressNotifyKey, String.valueOf(progress)));
        }
    }

    private void hideNotification(int progress) {
        if (isBgPreDownloadConfigInvalid()) {
            return;
        }

        if (ConfigManager.getInstance().configItems.bgPreDownload.enabled && isShowingNotify) {
            isShowingNotify = false;
            MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(progressNotifyKey, String.valueOf(progress)));
        }
    }

    public void notifyCurrentBgDownloadInfo(String info) {
        // Gated by CloudCtrl, not by the config item used for progress.
        if (CloudCtrl.isBgPreDownloadEnabled()) {
            MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.VACANT_DOWNLOAD, info));
        }
    }
}
