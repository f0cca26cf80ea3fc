/*
 * Forwards string and map data to VendorBridgeHelper when the bridge is connected, and otherwise
 * parks the data in the shared pending cache. Float data is not forwarded.
 */
package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.haptic.VendorBridgeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the game's data on to the phone maker's service through VendorBridgeHelper. Until the
 * vendor bridge check has finished, the data waits in CloudCtrl.pendingCache (int keys for string
 * data, decimal keys for map entries), which the helper resends when the check ends.
 */
public class VendorObserver implements DataObserver {

    @Override
    public void onStringData(int key, String message) {
        // Checked on every call, so data that arrives after connection goes straight through,
        // while earlier data stays cached until the resend.
        if (!VendorBridgeHelper.isBridgeConnected()) {
            cache(key, message);
            return;
        }
        VendorBridgeHelper.sendGameData(key, message);
    }

    @Override
    public void onFloatData(int key, float[] data) {

    }

    @Override
    public void onMapData(HashMap<String, String> entries) {
        if (!VendorBridgeHelper.isBridgeConnected()) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Each entry is cached on its own under its string key, so a later value for the
                // same key replaces the earlier one.
                cache(entry.getKey(), entry.getValue());
            }
            return;
        }
        VendorBridgeHelper.updateGameInfo(entries);
    }

    private static void cache(Object key, String value) {
        ConcurrentHashMap<Object, String> pendingCache = CloudCtrl.pendingCache;
        // When the cache has not been created, the value is dropped rather than kept.
        if (pendingCache != null) {
            pendingCache.put(key, value);
        }
    }
}
