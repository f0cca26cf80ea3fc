/*
 * Builds DownloadTask objects: createTask fills a new task's names and creation time from a
 * request, and newBuilder gives the store an empty builder to fill from its rows.
 */
package com.tencent.tkd.downloader.core;

import android.content.Context;

import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.db.DownloadStore;

/**
 * Makes the tasks: new ones from a request, and builders for the ones read from the store.
 */
public class TaskFactory {
    /** The suffix of the file a task writes until it is complete. */
    static final String TEMP_SUFFIX = ".tkddtmp";

    public DownloadTask createTask(Context context, DownloadStore store, int taskId,
                                   DownloadInfo info) {
        DownloadTask.Builder builder = newBuilder(store, taskId, info.url);
        builder.fileName = info.fileName;
        builder.folderPath = info.folderPath;
        // The temp name is the final name plus the suffix, in the same folder: a.apk becomes
        // a.apk.tkddtmp.
        builder.tempFileName = info.fileName + TEMP_SUFFIX;
        // Wall-clock milliseconds.
        builder.createTime = System.currentTimeMillis();
        return builder.build();
    }

    public DownloadTask.Builder newBuilder(DownloadStore store, int taskId, String url) {
        return new DownloadTask.Builder(store, taskId, url);
    }
}
