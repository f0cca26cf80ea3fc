/*
 * Refreshes the cloud control config and updates background pre-download tasks when a scene
 * message reports the main UI or a scene load. refreshConfigIfDue checks the shared static
 * timestamp and, once a day has passed, starts a download whose callback checks the result code
 * and data before handing the text to ConfigParser. The pre-download update runs on each such
 * message, whether or not a download was started. Float and map data are ignored.
 */
package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.cloud.CloudConfigRequest;
import com.belmeno.mgpa.cloud.ConfigParser;
import com.belmeno.mgpa.config2.ReportFilter;
import com.belmeno.mgpa.download.BgPreDownloadHelper;
import com.belmeno.mgpa.common.constant.ActionState;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.report.ResultCode;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

public class CloudConfigObserver implements DataObserver {
    /**
     * Seconds since the epoch of the last download start; the initial 0 lets the first qualifying
     * scene message download at once.
     */
    public static long lastConfigDownloadTime = 0L;

    @Override
    public void onStringData(int key, String message) {
        if (key == DataKey.SCENE.getKey() && (message.equals(ActionState.MAIN_UI.getValue()) || message.equals(ActionState.SCENE_LOAD.getValue()))) {
            refreshConfigIfDue();

            if (CloudCtrl.isBgPreDownloadEnabled()) {
                LogUtil.debug("updateBgPreDownloadNewTask is doing ");
                BgPreDownloadHelper.getInstance().updateBgPreDownloadNewTask();
            }
        }
    }

    @Override
    public void onFloatData(int key, float[] data) {

    }

    @Override
    public void onMapData(HashMap<String, String> entries) {

    }

    private void refreshConfigIfDue() {
        long time = System.currentTimeMillis() / 1000L;
        // Download the cloud config at most once a day.
        if (time - lastConfigDownloadTime < 24 * 60 * 60) {
            return;
        }

        // Stored before the download, so a failed or rejected download still waits a full day
        // before the next try.
        lastConfigDownloadTime = System.currentTimeMillis() / 1000L;
        CloudConfigRequest configRequest = new CloudConfigRequest(CloudConfigRequest.ConfigType.CloudContrl);
        configRequest.download(new ReportFilter() {
            @Override
            public boolean accept(ResultCode result, String data) {
                // Returning false tells the filter the result was not accepted; true only when
                // ConfigParser reports success.
                if (result != ResultCode.VMP_SUCCESS) {
                    LogUtil.error("download config failed, result: " + result.getCode());
                    return false;
                }

                if (data == null) {
                    LogUtil.error("download config failed, data is null.");
                    return false;
                }

                ConfigParser configParser = new ConfigParser();
                return configParser.parse(data) == ResultCode.VMP_SUCCESS;
            }
        });
    }
}
