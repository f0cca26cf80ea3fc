/*
 * Holds counter statistics in a lazily rebuilt, softly referenced store, and passes counts and
 * files through the context's file store and task executor. Counts are submitted as background
 * tasks, and files can be drained or queued for saving again; buildSummary joins file contents
 * into one string. Every public entry point first checks isEnabled, which returns false. As a
 * result, submitTask and enqueueFiles do nothing, drainFiles returns null and buildSummary returns
 * an empty string.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;

public class StatsCache {

    class Statistics {
        CounterStoreImpl collector = new CounterStoreImpl();

        public Statistics() {}
    }

    ModuleContext mContext = null;
    private SoftReference<Statistics> statisticsRef = null;

    public StatsCache(ModuleContext ctx) {
        mContext = ctx;

    }

    /**
     * The store sits behind a SoftReference, so the garbage collector may reclaim it under memory
     * pressure; the next call then starts a fresh, empty Statistics and earlier counts are gone.
     */
    final Statistics getStatistics() {
        Statistics statist = null;
        if(statisticsRef != null) {
            statist = statisticsRef.get();
        }
        if(statist == null) {
            statist = new Statistics();
            statisticsRef = new SoftReference<Statistics>(statist);
        }
        return statist;
    }

    /**
     * Skips an empty key or value and a missing context; the value is written as bytes in the
     * platform default charset.
     */
    final void writeEntry(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && mContext != null) {
            mContext.getFileStore().write(key, value.getBytes());
        }
    }

    public void submitTask(int statIndex, int delta) {
        if (isEnabled()) {
            mContext.getTaskExecutor().execute(new CountingStatisticsTask(this, statIndex, delta));
        }
    }

    public Map<File, String> drainFiles() {
        Map<File, String> ret = null;
        if (isEnabled()) {
            // Dropping the reference makes the next getStatistics start from a new, empty store.
            synchronized (this) {
                statisticsRef = null;
            }
            if (mContext != null) {
                ret = mContext.getFileStore().collectFiles();
            }
        }
        return ret;
    }

    public void enqueueFiles(Map<File, String> files) {
        if (isEnabled() && files != null && !files.isEmpty()) {
            mContext.getTaskExecutor().execute(new SaveFilesTask(this, files));
        }
    }

    public String buildSummary(Map<File, String> files) {
        String statistics = "";

        if (!isEnabled()) {
            return statistics;
        }

        if (files != null && !files.isEmpty()) {
            StringBuilder statist = new StringBuilder();
            Iterator<Map.Entry<File, String>> iterator = files.entrySet().iterator();
            CounterStoreImpl collector = new CounterStoreImpl();
            while (iterator.hasNext()) {
                Map.Entry<File, String> entry = iterator.next();
                // Files whose text the collector cannot load are kept verbatim; loaded ones are
                // merged and appended once at the end, all separated by a pipe. One unreadable
                // file with text x plus loaded files gives x|<joined counters>.
                if (!collector.loadFromFile(entry.getKey(), entry.getValue())) {
                    if (statist.length() > 0) {
                        statist.append("|");
                    }
                    statist.append(entry.getValue());
                }
            }


            String allStr = collector.joinCounters();

            if (!TextUtils.isEmpty(allStr)) {
                if (statist.length() > 0) {
                    statist.append("|");
                }
                statist.append(allStr);
            }
            statistics = statist.toString();
        }
        return statistics;
    }

    // Statistics collection is switched off.
    private boolean isEnabled() {
        return false;
    }
}
