/*
 * Holds one set of pre-download settings that does not change after construction. It is built
 * either from the cloud's values or by createDefaultConfig, and is read through package-private
 * getters. Only the controller name is derived: "none" stands for a missing extra object or a
 * missing key.
 */
package com.belmeno.mgpa.download;

import org.json.JSONObject;

/**
 * The game-side pre-download's settings as BgPreDownloadHelper uses them, made from the cloud's
 * pre-download config: times in milliseconds, space in bytes (negative: no limit), and who
 * controls the download, from extra's "whoCtrl" ("game", "tgpa", or "none" when not named).
 */
class BgDownloadCloudConfig {
    private final int minBattery;
    private final boolean needWifi;
    private final int threadCount;
    private final int retryCount;
    private final int timeoutSeconds;
    private final long fileOverdueTime;
    private final boolean flagOpen;
    private final boolean bgPreDownloadOpen;
    private final long spaceLimitation;
    private final String whoCtrl;

    BgDownloadCloudConfig(int minBattery, boolean needWifi, int threadCount, int retryCount, int timeoutSeconds,
            long fileOverdueTime, boolean flagOpen, boolean bgPreDownloadOpen, long spaceLimitation, JSONObject extra) {
        this.minBattery = minBattery;
        this.needWifi = needWifi;
        this.threadCount = threadCount;
        this.retryCount = retryCount;
        this.timeoutSeconds = timeoutSeconds;
        this.fileOverdueTime = fileOverdueTime;
        this.flagOpen = flagOpen;
        this.bgPreDownloadOpen = bgPreDownloadOpen;
        this.spaceLimitation = spaceLimitation;
        // extra is checked for null first, since optString cannot be called on a null object.
        this.whoCtrl = extra == null ? "none" : extra.optString("whoCtrl", "none");
    }

    /** Before a cloud config: nobody controls the download, files are old after 7 days, no space limit. */
    static BgDownloadCloudConfig createDefaultConfig() {
        // In argument order: minBattery 30, needWifi true, 1 thread, 3 retries, 30 s timeout,
        // 604,800,000 ms (7 × 24 × 60 × 60 × 1000, i.e. 7 days), both flags off, space -1, no
        // extra.
        return new BgDownloadCloudConfig(30, true, 1, 3, 30, 7 * 24 * 60 * 60 * 1000L, false, false, -1, null);
    }

    String getWhoCtrl() {
        return whoCtrl;
    }

    int getMinBattery() {
        return minBattery;
    }

    boolean isNeedWifi() {
        return needWifi;
    }

    long getFileOverdueTime() {
        return fileOverdueTime;
    }

    long getSpaceLimitation() {
        return spaceLimitation;
    }
}
