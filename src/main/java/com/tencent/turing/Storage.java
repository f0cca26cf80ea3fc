/*
 * Makes the module's four stores once, in the constructor. The three directory stores share the
 * files/turing root, and the key-values live in a separate turing_kv preference file. The getters
 * hand out those same instances, and clearCache empties all four.
 */
package com.tencent.turing;

import android.content.Context;

import java.io.File;

/**
 * The module's stores under files/turing: key-values, cached samples, statistics and crash
 * reports.
 */
public class Storage {
    private final KeyValueStore keyValueStore;
    private final FileStore samples;
    private final FileStore statistics;
    private final ReportStore reports;

    public Storage(Context context) {
        // Only a path is formed here; the File constructor itself creates nothing on disk.
        File root = new File(context.getFilesDir(), "turing");
        keyValueStore = new KeyValueStore(context.getSharedPreferences("turing_kv", Context.MODE_PRIVATE));
        samples = new FileStore(new File(root, "samples"));
        statistics = new FileStore(new File(root, "statistics"));
        reports = new ReportStore(new File(root, "reports"));
    }

    public KeyValueStore getKeyValueStore() {
        return keyValueStore;
    }

    public FileStore getSamples() {
        return samples;
    }

    public FileStore getStatistics() {
        return statistics;
    }

    public ReportStore getReports() {
        return reports;
    }

    public void clearCache() {
        // Clears in a fixed order; if one clear throws, the stores after it are left untouched.
        keyValueStore.clear();
        samples.clear();
        statistics.clear();
        reports.clear();
    }
}
