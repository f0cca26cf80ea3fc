/*
 * Carries the controller's download settings. Most fields are fixed at construction. The speed
 * limit and the controlling role are volatile and settable, so they can change on a config already
 * stored in BgPreDownloadManager.mConfig, and other threads see the change.
 */
package com.belmeno.mgpa.bgdownload;

/**
 * What the controller of a pre-download asked for: whether mobile data may be used, where the
 * files go, the speed limit in KB/s (0: none), the job server's token, who controls the download,
 * and whether the downloader resumes by itself on Wi-Fi.
 */
public class PreDownloadConfig {
    private final boolean canMobileNet;
    private final String downloadPath;
    /**
     * Volatile, so a limit changed on one thread is read by the download thread without locking.
     */
    private volatile long limitedSpeed;
    private final String token;
    /**
     * Settable, so control can pass to another role without replacing the stored config.
     */
    private volatile CtrlRole ctrlRole;
    private final boolean autoResumeByWiFi;

    public PreDownloadConfig(boolean canMobileNet, String downloadPath, long limitedSpeed, String token,
            CtrlRole ctrlRole, boolean autoResumeByWiFi) {
        this.canMobileNet = canMobileNet;
        this.downloadPath = downloadPath;
        this.limitedSpeed = limitedSpeed;
        this.token = token;
        this.ctrlRole = ctrlRole;
        this.autoResumeByWiFi = autoResumeByWiFi;
    }

    public boolean isCanMobileNet() {
        return canMobileNet;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public long getLimitedSpeed() {
        return limitedSpeed;
    }

    public void setLimitedSpeed(long limitedSpeed) {
        this.limitedSpeed = limitedSpeed;
    }

    public String getToken() {
        return token;
    }

    public CtrlRole getCtrlRole() {
        return ctrlRole;
    }

    public void setCtrlRole(CtrlRole ctrlRole) {
        this.ctrlRole = ctrlRole;
    }

    public boolean isAutoResumeByWiFi() {
        return autoResumeByWiFi;
    }
}
