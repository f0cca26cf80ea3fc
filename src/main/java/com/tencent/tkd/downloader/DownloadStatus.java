/*
 * The lifecycle states of a download, stored as ordinals and turned back into constants by
 * intToStatus.
 */
package com.tencent.tkd.downloader;

/**
 * A task's state. Stored by ordinal in the task table, so the order of the constants is fixed.
 */
public enum DownloadStatus {
    CREATE, START, PROGRESS, PAUSE, COMPLETE, FAILED, DELETE;

    /**
     * An ordinal out of range reads as CREATE.
     */
    public static DownloadStatus intToStatus(int value) {
        DownloadStatus[] all = values();
        // For example, 4 reads as COMPLETE, while 7 or -1 reads as CREATE.
        return value >= 0 && value < all.length ? all[value] : CREATE;
    }
}
