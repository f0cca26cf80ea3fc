/*
 * Lets the game find a channel's pre-downloaded file by md5, be told of the channel's state
 * changes, and delete those files by their urls afterwards.
 */
package com.belmeno.mgpa.predownload.mover;

import java.util.List;

/**
 * Finds the game's files that a channel (another app) has pre-downloaded, and deletes them
 * there.
 */
public interface FileMover {

    void setDebugEnabled(boolean enabled);

    void setVerbose(boolean on);

    void onStateChanged(String channelId, boolean open, String error);

    /** Whether the channel pre-downloads for this game. */
    boolean isSupportPreDownload();

    /** The channel's file with this md5, or "none". */
    String getPreDownloadFilePath(String md5, String fileName);

    boolean deleteFiles(List<String> urlList);

    String getChannel();
}
