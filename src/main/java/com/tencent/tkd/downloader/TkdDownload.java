/*
 * A static factory: the private constructor prevents instances, and downloader builds a
 * TkdDownloaderImpl from the context and config.
 */
package com.tencent.tkd.downloader;

import android.content.Context;

/**
 * Entry point of the downloader library.
 */
public final class TkdDownload {
    private TkdDownload() {
    }

    /**
     * A new downloader with the given settings. All downloaders of a process share one task
     * database.
     */
    public static ITkdDownloader downloader(Context context, TkdDownloaderConfig config) {
        return new TkdDownloaderImpl(context, config);
    }
}
