/*
 * Wraps SharedPreferences as a string store, and each write commits synchronously on the calling
 * thread before it returns.
 */
package com.tencent.turing;

import android.content.SharedPreferences;

public class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Null when the key is not stored.
     */
    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    public void clear() {
        // Removes every key in these preferences, not only the keys this class wrote.
        preferences.edit().clear().commit();
    }
}
