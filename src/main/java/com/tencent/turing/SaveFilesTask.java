/*
 * A background job that writes each map entry into StatsCache through writeEntry, keyed by the
 * file's bare name rather than its path. Files with the same name in different folders therefore
 * map to the same key. A failure goes to the module's exception handler tagged saveFiles, and is
 * dropped when there is no context or handler.
 */
package com.tencent.turing;

import java.io.File;
import java.util.Map;

/**
 * Writes statistics files back into the store under their names.
 */
class SaveFilesTask extends SafeTask {
    private final StatsCache statsCache;
    private final Map<File, String> files;

    SaveFilesTask(StatsCache statsCache, Map<File, String> files) {
        this.statsCache = statsCache;
        this.files = files;
    }

    @Override
    public void doRun() {
        for (Map.Entry<File, String> entry : files.entrySet()) {
            statsCache.writeEntry(entry.getKey().getName(), entry.getValue());
        }
    }

    @Override
    public void handleCatchException(Throwable t) {
        if (statsCache.mContext != null && statsCache.mContext.getExceptionHandler() != null) {
            statsCache.mContext.getExceptionHandler().handleCatchException(t, "saveFiles");
        }
    }
}
