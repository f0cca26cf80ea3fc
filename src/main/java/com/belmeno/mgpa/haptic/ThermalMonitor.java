/*
 * Listens for system thermal status changes on API 30 and above and collapses each status into
 * three levels. A level is sent only when it differs from the last one sent. Each sent change goes
 * to the game as a small JSON vendor message and is reported through BeaconReporter with both the
 * level and the raw status. Nothing is reported until startMonitoring has registered the listener.
 */
package com.belmeno.mgpa.haptic;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.belmeno.mgpa.common.constant.MessageType;
import com.belmeno.mgpa.common.constant.ReportKey;
import com.belmeno.mgpa.common.constant.SignalKeys;
import com.belmeno.mgpa.config.DispatchMessage;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.report.BeaconReporter;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

/**
 * 监听系统温度状态（API 30 及以上），按低、中、高三档分发并上报。*/
public class ThermalMonitor {
    
    private static PowerManager watchedPowerManager;
    private static int lastThermalState = -1;  // -1=not reported yet, 0=cool(None), 1=warm(Light/Moderate), 2=hot(Severe and above)

    public static void startMonitoring() {
        if (!ConfigManager.getInstance().featureSwitches.thermalMonitorEnabled) {
            LogUtil.debug("thermal state monitor func is not open.");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return; // Thermal API requires API 30+
        }

        PowerManager powerManager = (PowerManager) AppUtil.getAppContext().getSystemService(Context.POWER_SERVICE);
        // Comparing with the watched instance stops repeated calls from stacking listeners on the
        // same PowerManager. A different instance gets a new listener, and any listener added
        // earlier stays registered.
        if (powerManager != null && powerManager != watchedPowerManager) {
            watchedPowerManager = powerManager; // its listener is added once
            powerManager.addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int status) {
                    // Map thermal status to simple 0,1,2
                    LogUtil.debug("system thermal status changed to: " + status);
                    // SEVERE, CRITICAL, EMERGENCY and SHUTDOWN map to 2; LIGHT and MODERATE map to
                    // 1; NONE maps to 0.
                    if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                        reportThermalState(status,2);
                    } else if (status >= PowerManager.THERMAL_STATUS_LIGHT) {
                        reportThermalState(status,1);
                    } else {
                        reportThermalState(status,0);
                    }
                }
            });
        }
    }

    private static void reportThermalState(int reportState, int state) {
        if (lastThermalState == state) {
            LogUtil.debug("thermal state is same to last.");
            return;
        }
        // A first reading of cool is skipped, so a device that starts cool sends nothing.
        // lastThermalState stays -1 in that case, so a later 1 or 2 is still sent, and after that
        // a return to 0 is sent too.
        if (lastThermalState == -1 && state == 0) {
            LogUtil.debug("thermal state first state is 0, no need to report!");
            return;
        }
        lastThermalState = state;

        // For level 2 this builds {"<signal>":"<signal>","<level>":"2"} by hand, with the level
        // written as a string.
        String jsonFormat = "{\"" + SignalKeys.FREQUENCY_SIGNAL.getValue() + "\":\""
                + SignalKeys.FREQUENCY_SIGNAL.getValue() + "\",";
        jsonFormat += "\"" + SignalKeys.FREQUENCY_LEVEL.getValue() + "\":\"" + state + "\"";
        jsonFormat += "}";

        MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.VENDOR,jsonFormat));

        HashMap<String, String> messageMap = new HashMap<>();
        messageMap.put(SignalKeys.FREQUENCY_SIGNAL.getValue(), String.valueOf(state));
        messageMap.put(ReportKey.VENDOR_LEVEL.getValue(), String.valueOf(reportState));
        BeaconReporter.reportThermal(messageMap);

    }

}
