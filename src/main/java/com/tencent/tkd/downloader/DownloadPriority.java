/*
 * A priority enum with one value; intToPriority ignores its argument and always returns NORMAL,
 * whose stored index is 1.
 */
package com.tencent.tkd.downloader;

/**
 * A task's priority, stored by its index.
 */
public enum DownloadPriority {
    NORMAL(1);

    private final int index;

    DownloadPriority(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static DownloadPriority intToPriority(int index) {
        return NORMAL;
    }
}
