package com.belmeno.mgpa.bgdownload.strategy.dolphin;

/**
 * Stand-in, not part of the product: the observer interface of the Dolphin update engine (an
 * outside SDK), as DolphinDownloader implements it. See {@link DolphinEngine}.
 */
public interface DolphinObserver4TGPA {
    void onError(long errorCode);

    /** The update's whole size, what is left to fetch, and its files; true to download them. */
    boolean onGetNewVersion(long absTotalSize, long needDownloadSize, String fileInfo);

    void onProgress(int stage, long needSize, long downloadedSize);

    void onSuccess();
}
