package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.haptic.ThreadNameWatcher;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.common.cloud.CloudCtrl;

import java.util.HashMap;

public final class ThreadMatchRulesObserver implements DataObserver {
    @Override
    public void onStringData(int key, String message) {
        if (DataKey.THREAD_MATCH_RULES.getKey() == key) {
            // The rules are stored before the watcher restarts on them; it restarts on every rules
            // message, even one repeating the current rules.
            CloudCtrl.setThreadMatchRules(message);
            ThreadNameWatcher.restart();
        }
    }

    @Override
    public void onFloatData(int key, float[] data) {

    }

    @Override
    public void onMapData(HashMap<String, String> entries) {

    }
}
