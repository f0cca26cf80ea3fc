/*
 * An enum with one value; intToDownloadType returns NORMAL for every stored value.
 */
package com.tencent.tkd.downloader;

/**
 * The kind of download. Stored by ordinal.
 */
public enum DownloadType {
    NORMAL;

    public static DownloadType intToDownloadType(int value) {
        return NORMAL;
    }
}
