/*
 * A lazily created singleton whose public volatile fields ConfigParser overwrites whole on each
 * cloud reply, so readers always get each field's latest object. The five self-reference fields
 * let code write getInstance().config.x and similar and still reach these same fields. sceneConfig
 * and vendorNames start as empty objects, and ConfigParser always replaces them with new ones,
 * never with null. The other config objects start null.
 */
package com.belmeno.mgpa.config2;

/**
 * The cloud config as the SDK's parts read it, filled by cloud.ConfigParser through the config2
 * parsers. The parts reach the one holder under several names: config, configs, configItems,
 * cloudConfig and featureSwitches are all this object. Until a cloud config arrives, the switches
 * are off and the configs that may be absent are null.
 */
public final class ConfigManager {
    private static volatile ConfigManager instance = null;

    public final ConfigManager config = this;
    public final ConfigManager configs = this;
    public final ConfigManager configItems = this;
    public final ConfigManager cloudConfig = this;
    public final ConfigManager featureSwitches = this;

    public volatile boolean oaidEnabled = false;
    public volatile boolean screenRecordEnabled = false;
    public volatile boolean thermalMonitorEnabled = false;

    /** The router and latency settings: one cloud object, read under both names. */
    public volatile ReportConfig reportConfig = null;
    /**
     * Set in the same statement as reportConfig, so the two are either both null or the same
     * object.
     */
    public volatile ReportConfig latencyConfig = null;
    public volatile SceneConfig sceneConfig = new SceneConfig();
    public volatile DataForwardConfig dataForwardConfig = null;
    public volatile VersionConfig versionConfig = null;
    public volatile RecordConfig screenRecordConfig = null;
    public volatile VendorChannelConfig vendorNames = new VendorChannelConfig();
    public volatile ThreadAffinityConfig threadAffinityConfig = null;
    public volatile LimitKeyConfig sspFilter = null;
    public volatile SceneTransformConfig sceneTransformer = null;
    public volatile String netLatencyOptScene = null;
    /** The game-side pre-download settings: one cloud object, read under both names. */
    public volatile PreDownloadConfig2 preDownloadConfig = null;
    public volatile PreDownloadConfig2 bgPreDownload = null;
    /** Milliseconds between two looks of the thread-name watcher. */
    public volatile int watchInterval = 5000;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }
}
