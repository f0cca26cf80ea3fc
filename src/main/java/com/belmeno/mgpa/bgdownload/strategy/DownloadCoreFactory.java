/*
 * Picks the background download core from the cloud's ordered list of engine types. Each type is
 * built in turn and asked isSupported, and the first that says yes is returned. A null list, an
 * empty list or a list with nothing supported falls back to the shared PreDownloadCoreImp
 * instance.
 */
package com.belmeno.mgpa.bgdownload.strategy;

import com.belmeno.mgpa.bgdownload.core.PreDownloadCoreImp;
import com.belmeno.mgpa.bgdownload.strategy.dolphin.DolphinDownloader;
import com.belmeno.mgpa.bgdownload.strategy.peace.PeaceDownloadStrategy;

import java.util.List;

/**
 * Builds the download core for the cloud's list: the first type in the list whose engine is
 * there, else OWN.
 */
public class DownloadCoreFactory {

    public static BaseDownloader create(List<DownloaderLibType> libs) {
        if (libs != null) {
            for (DownloaderLibType type : libs) {
                BaseDownloader core = create(type);
                // An unsupported core is dropped and the next type is tried, so list order is
                // priority order.
                if (core.isSupported()) {
                    return core;
                }
            }
        }
        return PreDownloadCoreImp.getInstance();
    }

    private static BaseDownloader create(DownloaderLibType type) {
        switch (type) {
            case KOG:
                return new DolphinDownloader();
            case PEACE:
                return new PeaceDownloadStrategy();
            default:
                return PreDownloadCoreImp.getInstance();
        }
    }
}
