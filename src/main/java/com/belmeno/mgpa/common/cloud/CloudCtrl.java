/*
 * Keeps the latest cloud switch object and answers each named switch query from it at call time,
 * so every query reflects the newest update without a field per switch. The router flag and the
 * three network feature flags are instead copied out at update time into fields that others read
 * directly. The rest is shared mutable state: scene strings, thread rules and cached device
 * strings, set and read through static accessors. Each is volatile, so a write on one thread is
 * seen on others.
 */
package com.belmeno.mgpa.common.cloud;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The cloud's switches and the values the SDK's parts share at run time. ConfigParser hands in
 * the cloud config's "switch" object through update; a switch it does not name is off.
 */
public final class CloudCtrl {

    /** The router switch, as the router reads it. */
    public static final class CloudConfig {
        public static volatile boolean routerEnabled = false;
    }

    public static final class FeatureConfig {
        public boolean localWifiOptimize;
        public boolean wifiUplinkOptimize;
        public boolean netSmartSelection;
    }

    /**
     * Replaced whole by update and never changed field by field, so a reader holding the old
     * object sees a consistent set of flags.
     */
    public static volatile FeatureConfig featureConfig = new FeatureConfig();
    /** Game data kept until the vendor bridge is connected, then sent and dropped. */
    public static volatile ConcurrentHashMap<Object, String> pendingCache = new ConcurrentHashMap<>();
    public static volatile boolean isSamsung2ChannelOpen = false;
    public static volatile boolean isSamsungShmChannelOpen = false;
    /** Prefix of the latency command to the router, e.g. "P_12|30". */
    public static volatile String latencyPrefix = "P";

    /**
     * Starts empty, so every switch reads false before the first update; update stores the
     * caller's object itself.
     */
    private static volatile JSONObject switches = new JSONObject();
    /**
     * Both scene strings start as "", so readers get an empty scene rather than null before the
     * game reports one.
     */
    private static volatile String scene = "";
    private static volatile String transformedScene = "";
    /**
     * The thread rules and the two caches start null; getNamePattern returns null until
     * setThreadMatchRules is called.
     */
    private static volatile String threadMatchRules = null;
    private static volatile String romVersionCache = null;
    private static volatile String displayIdCache = null;

    private CloudCtrl() {
    }

    public static void update(JSONObject switchJson) {
        // Assigned before the reads below, because on reads this field.
        switches = switchJson;
        CloudConfig.routerEnabled = on("router");
        // A fresh FeatureConfig is filled and then published in one write, so no reader sees a mix
        // of old and new flags.
        FeatureConfig features = new FeatureConfig();
        features.localWifiOptimize = on("localWifiOptimize");
        features.wifiUplinkOptimize = on("wifiUplinkOptimize");
        features.netSmartSelection = on("netSmartSelection");
        featureConfig = features;
    }

    /**
     * A missing switch gives false; because the field is read on every call, one update changes
     * the answer of every query.
     */
    private static boolean on(String name) {
        return switches.optBoolean(name, false);
    }

    public static boolean isBgPreDownloadEnabled() {
        return on("bgPreDownload");
    }

    /** isBgPreDownloadEnabled under the name the game-side pre-download reads. */
    public static boolean isBgPreDownloadOpen() {
        return isBgPreDownloadEnabled();
    }

    public static boolean isHotfixOpen() {
        return on("hotfix");
    }

    public static boolean isFlagOpen() {
        return on("flag");
    }

    public static boolean isDebugEnabled() {
        return on("debug");
    }

    public static boolean isXidEnabled() {
        return on("xid");
    }

    public static boolean isUidEnabled() {
        return on("uid");
    }

    public static boolean isLiveEnabled() {
        return on("live");
    }

    public static boolean isStandardHapticEnabled() {
        return on("standardHaptic");
    }

    public static boolean isAndroidHapticEnabled() {
        return on("androidHaptic");
    }

    public static boolean isSceneReportAllowed() {
        return on("sceneReport");
    }

    public static boolean isThreadTidAllowed() {
        return on("threadTid");
    }

    public static boolean isLightThreadTidAllowed() {
        return on("lightThreadTid");
    }

    public static boolean isUsersCountAllowed() {
        return on("usersCount");
    }

    public static boolean isNetLatencyAllowed() {
        return on("netLatency");
    }

    public static boolean isCpuLevelAllowed() {
        return on("cpuLevel");
    }

    public static boolean isGpuLevelAllowed() {
        return on("gpuLevel");
    }

    public static boolean isTransformSceneNeeded() {
        return on("transformScene");
    }

    /** The game's current scene as last passed on; read as getSceneId() and getCurrentScene(). */
    public static void setCurrentScene(String value) {
        scene = value;
    }

    /** The scene as transformed for the phone maker's service. */
    public static void setScene(String value) {
        transformedScene = value;
    }

    public static String getSceneId() {
        return scene;
    }

    public static String getCurrentScene() {
        return scene;
    }

    /** The game's thread-name rules (a regular expression), read by the watcher as its pattern. */
    public static void setThreadMatchRules(String rules) {
        threadMatchRules = rules;
    }

    public static String getNamePattern() {
        return threadMatchRules;
    }

    public static String getRomVersionCache() {
        return romVersionCache;
    }

    /**
     * Storage only: nothing here computes the ROM version or display id, so a null read means
     * nothing has been cached yet.
     */
    public static void setRomVersionCache(String value) {
        romVersionCache = value;
    }

    public static String getDisplayIdCache() {
        return displayIdCache;
    }

    public static void setDisplayIdCache(String value) {
        displayIdCache = value;
    }
}
