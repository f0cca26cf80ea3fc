/*
 * Holds the pre-download settings with built-in defaults and overlays whatever keys a cloud
 * section supplies. load writes into the same object, so loading twice would layer the second
 * section over the first. ConfigParser creates a new object for each reply.
 */
package com.belmeno.mgpa.config2;

import org.json.JSONObject;

/**
 * The cloud config's game-side pre-download settings ("preDownloadConfig"): whether the game is
 * shown the progress (enabled), the least battery percent and whether Wi-Fi is needed for a
 * background start, the downloader's threads, retries and timeout, after how many hours a
 * downloaded file is old, the space the download directory may fill in MB (negative: no limit),
 * and extra, which says who controls the download ("whoCtrl": "game", "tgpa" or "none") and
 * the job server's "token".
 */
public class PreDownloadConfig2 {
    public boolean enabled = false;
    public int minBattery = 30;
    public boolean needWifi = true;
    public int threadCount = 1;
    public int retryCount = 3;
    public int timeoutSeconds = 30;
    /**
     * One week, in hours.
     */
    public int fileOverdueHours = 7 * 24;
    public long spaceLimitMb = -1;
    /**
     * Starts as an empty object so readers can query it without a null check; it is replaced only
     * by a JSON object, so an "extra" of another type keeps the previous one.
     */
    public JSONObject extra = new JSONObject();

    /** A null root returns false; each missing key keeps its default. */
    public boolean load(JSONObject root) {
        if (root == null) {
            return false;
        }
        enabled = root.optBoolean("enabled", enabled);
        minBattery = root.optInt("minBattery", minBattery);
        needWifi = root.optBoolean("needWifi", needWifi);
        threadCount = root.optInt("threadCount", threadCount);
        retryCount = root.optInt("retryCount", retryCount);
        timeoutSeconds = root.optInt("timeoutSeconds", timeoutSeconds);
        fileOverdueHours = root.optInt("fileOverdueHours", fileOverdueHours);
        spaceLimitMb = root.optLong("spaceLimitMb", spaceLimitMb);
        JSONObject extraJson = root.optJSONObject("extra");
        if (extraJson != null) {
            extra = extraJson;
        }
        return true;
    }
}
