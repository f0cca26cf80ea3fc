/*
 * Relays network latency samples to the router as a command string while a router is connected.
 * Each float array on the latency key is truncated to integers, joined with pipes and prefixed
 * with CloudCtrl.latencyPrefix and an underscore. The constructor only parses the configured or
 * default start and stop scene values and keeps nothing.
 */
package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.ReportConfig;
import com.belmeno.mgpa.l.RouterManager;
import com.belmeno.mgpa.common.constant.ActionState;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.common.cloud.CloudCtrl;

import java.util.HashMap;
import java.util.Locale;

public class NetLatencyObserver implements DataObserver {

    public NetLatencyObserver() {
        ReportConfig reportConfig = ConfigManager.getInstance().config.latencyConfig;
        // The settings are only read and parsed here; a malformed scene value throws.
        if (reportConfig == null || reportConfig.portList == null) {
            Integer.parseInt(ActionState.PLAYING.getValue());
            Integer.parseInt(ActionState.MAIN_UI.getValue());
        } else {
            Integer.parseInt(reportConfig.startScene);
            Integer.parseInt(reportConfig.stopScene);
        }
    }

    @Override
    public void onStringData(int key, String message) {

    }

    @Override
    public void onFloatData(int key, float[] data) {
        if (key == DataKey.NET_LATENCY.getKey()) {
            // Without a router connection the sample is dropped.
            if (!RouterManager.isRouterConnected()) {
                return;
            }

            StringBuilder stringBuilder = new StringBuilder();
            boolean isAppend = true;
            // Data {12.7, 30.2, 5.0} gives "12|30|5"; an empty array leaves the builder empty, so
            // the command is just the prefix and "_".
            for (float d : data) {
                if (isAppend) {
                    stringBuilder.append((int)d);
                    isAppend = false;
                }
                else {
                    stringBuilder.append("|").append((int)d);
                }
            }

            RouterManager.sendRouterCommand(String.format(
                    Locale.ENGLISH,
                    "%s_%s",
                    CloudCtrl.latencyPrefix,
                    stringBuilder.toString()));
        }
    }

    @Override
    public void onMapData(HashMap<String, String> entries) {

    }
}
