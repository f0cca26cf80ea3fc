package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.haptic.ThreadNameWatcher;
import com.belmeno.mgpa.common.constant.DataKey;
import com.belmeno.mgpa.common.config.CloudCtrl;

import java.util.HashMap;

public final class ThreadMatchRulesObserver implements DataObserver {
    @Override
    public void onStringData(int key, String message) {
        if (DataKey.THREAD_MATCH_RULES.getKey() == key) {
            // The rules are stored before the watcher stops; it is stopped on every rules message,
            // even one repeating the current rules.
            CloudCtrl.setThreadMatchRules(message);
            ThreadNameWatcher.getInstance().stop();
        }
    }

    @Override
    public void onFloatData(int key, float[] data) {

    }

    @Override
    public void onMapData(HashMap<String, String> entries) {

    }
}
