/*
 * Writes the id under one fixed preferences key. Each call replaces the value stored before, and
 * nothing here reads it back.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

/**
 * Keeps the unique id the phone maker's service reports for the device, in the SDK's preferences.
 */
public final class UniqueIdStore {
    private static final String SP_KEY = "UNIQUE_ID";

    private UniqueIdStore() {
    }

    public static void updateUniqueId(String uniqueId) {
        SharedPrefUtil.put(SP_KEY, uniqueId);
    }
}
