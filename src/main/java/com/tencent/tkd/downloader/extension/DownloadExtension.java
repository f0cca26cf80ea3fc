/*
 * Default extension that hands back each task it receives untouched; subclasses override
 * processTask to change or replace tasks.
 */
package com.tencent.tkd.downloader.extension;

import com.tencent.tkd.downloader.core.DownloadTask;

/**
 * Hook through which every task passes when it is created or loaded, before it is stored or
 * used. It may change the task or return another one; this one keeps the task as it is.
 */
public class DownloadExtension {
    /**
     * The task returned here is the one used afterwards; the base returns the same instance, null
     * included.
     */
    public DownloadTask processTask(DownloadTask task) {
        return task;
    }
}
