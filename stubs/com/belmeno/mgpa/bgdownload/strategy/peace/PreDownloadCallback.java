package com.belmeno.mgpa.bgdownload.strategy.peace;

/**
 * Stand-in, not part of the product: the callback interface of the Peace loader (an outside
 * SDK), as PeaceDownloadStrategy implements it. See {@link PeaceLoader}.
 */
public interface PreDownloadCallback {
    /** The files of the load and their sizes. */
    void onDownloadInit(String[] filenames, long[] fileSizes, int errorCode);

    /** Bytes of the file fetched so far, of total. */
    void onDownloadProgress(String fileName, long progress, long total);

    void onDownloadError(int errorCode);

    /** One file is done: 0, or why it failed. */
    void onDownloadReturn(String fileName, int errorCode);

    void onDownloadSuccess();
}
