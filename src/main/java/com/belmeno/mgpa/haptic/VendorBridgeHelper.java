/*
 * Connects the app to a device-vendor bridge through VendorBridgeManager, filters and reshapes the
 * game data sent to it, and turns the bridge's phone-info callbacks into app messages.
 * initVendorBridge must run first, because every send method does nothing while vendorType is
 * still NONE, and vendorType only changes in the connect-success callback. When detection
 * finishes, initial game info and then the data cached in CloudCtrl.pendingCache go out through
 * MessageDispatcher. Outgoing data passes isGameDataAllowed, which checks cloud switches and an
 * optional cloud filter, and then transformGameData. Thermal callbacks are throttled through the
 * shared static fields and then wrapped into JSON with each level mapped to the range 0 to 2.
 */
package com.belmeno.mgpa.haptic;

import android.os.SystemClock;
import android.text.TextUtils;

import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.common.constant.ActionState;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.common.constant.MessageType;
import com.belmeno.mgpa.config.DispatchMessage;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.ServerConnectionListener;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods, so the detected vendor, the connection flag and the thermal
 * throttle state are shared across the whole process.
 */
public class VendorBridgeHelper {
    /**
     * Last thermal level that was actually sent, not the last one received; -1 makes the first
     * reading count as a change unless that reading is -1 too.
     */
    private static int lastThermalLevel = -1;
    private static long lastThermalUpdateTime = 0L;
    /**
     * Set only in onConnectFinished and never reset here; volatile so a read on another thread
     * sees the write made in the listener callback.
     */
    private static volatile boolean bridgeConnected = false;
    /**
     * Stays NONE until onConnectSuccess runs, and the send methods below ignore their input while
     * it is NONE.
     */
    private static VendorBridgeType vendorType = VendorBridgeType.NONE;

    /**
     * 使用VendorBridgeManager进行厂商能力封装，并检测可用的厂商Bridge
     */
    public static void initVendorBridge() {
        // Log and OS helpers are handed to the manager before detection starts, so the manager's
        // logging and brand checks go through the app's own utilities.
        IVendorBridge.LogTool logTool = new IVendorBridge.LogTool() {
            @Override
            public void debug(String logMsg) {
                LogUtil.debug(logMsg);
            }

            @Override
            public void print(String logMsg) {
                LogUtil.print(logMsg);
            }

            @Override
            public void error(String logMsg) {
                LogUtil.error(logMsg);
            }

            @Override
            public boolean isDebugMode() {
                return LogUtil.isDebugLogOpen();
            }
        };
        IVendorBridge.OSTool osTool = new IVendorBridge.OSTool() {
            @Override
            public String getBrand() {
                return DeviceUtil.getProductBrand();
            }

            @Override
            public String getManufacturer() {
                return DeviceUtil.getProductManufacture();
            }
        };
        VendorBridgeManager.setProxyUtils(logTool, osTool);
        // getAvailableVendorTypes may return null when the cloud config has no channel list, and
        // that null is passed on to the manager unchanged.
        VendorBridgeManager.checkAvailableVendorBridge(AppUtil.getAppContext(), getAvailableVendorTypes(), new ServerConnectionListener() {
            @Override
            public void onConnectSuccess(VendorBridgeType vendorBridgeType) {
                // Records the detected vendor; a failed connection leaves it at NONE, and then
                // every send method stays a no-op.
                vendorType = vendorBridgeType;
            }

            @Override
            public void onConnectFail() {
            }

            @Override
            public void onConnectionBroken() {
            }

            @Override
            public void onConnectFinished() {
                // The flag is set before the resends; the initial info is dispatched before the
                // cached data, so cached values for the same keys are applied after the defaults.
                bridgeConnected = true;
                // 检测完毕，发送初始游戏信息，然后重发缓存的数据
                sendInitialGameInfo();
                resendCachedData();
            }

            @Override
            public void onUpdatePhoneInfo(String key, String value) {
                // The key is ignored here and only the value is forwarded as a VENDOR message.
                MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.VENDOR, value));
            }

            @Override
            public void onUpdatePhoneInfo(VendorKey vendorKey, String value) {
                LogUtil.debug("phone info update key: %d , value: %s", vendorKey.getKey(), String.valueOf(value));
                // UNIQUE_ID and the pre-download switch return inside the switch; every other key
                // falls through to the thermal handling below.
                switch (vendorKey) {
                    case UNIQUE_ID: {
                        if (!TextUtils.isEmpty(value)) {
                            // An empty or null value keeps the stored id from being overwritten.
                            UniqueIdStore.updateUniqueId(value);
                        }
                        return;
                    }
                    case CTRL_PRE_DOWNLOAD_SERVICE_SWITCH:{
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // If put fails, the exception is only printed, and an empty object
                            // "{}" is dispatched.
                            jsonObject.put("PreDownloadServiceSwitch", value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.PRE_DOWNLOAD_SERVICE, jsonObject.toString()));
                        return;
                    }
                    default: {
                        // do nothing
                    }
                }
                String thermalJson = null;
                // Only the three thermal keys go on; any other key that reaches this point is
                // dropped without a message.
                if (vendorKey == VendorKey.FREQUENCY_SIGNAL || vendorKey == VendorKey.FREQUENCY_LEVEL || vendorKey == VendorKey.TEMPERATURE_LEVEL) {
                    if (shouldSendThermal(vendorType, vendorKey, value)) {
                        thermalJson = buildThermalJson(vendorType, vendorKey, value);
                    } else {
                        LogUtil.debug("thermal state update frequency is limited!.");
                        return;
                    }
                } else {
                    return;
                }
                // Null comes from a parse failure inside buildThermalJson; a FREQUENCY_SIGNAL
                // value of "2" gives "{}", whose length is 2, so the check below stops it.
                if (thermalJson == null) {
                    LogUtil.error("wrapper vendor thermal data exception.");
                    return;
                }
                // 过滤掉空的 {}
                if (thermalJson.length() <= 2) {
                    LogUtil.error("wrapper vendor thermal data is empty, no need to send to app!");
                    return;
                }
                MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.VENDOR, thermalJson));
            }
        });
    }

    public static String getPreDownloadSwitch(String key){
        // "-1" is returned only when getSystemData throws; any value it returns, null included, is
        // passed on as is.
        String value = "-1";

        try {
            value = VendorBridgeManager.getSystemData(VendorKey.CTRL_PRE_DOWNLOAD_SERVICE_SWITCH, key);
        } catch (Exception e){
            e.printStackTrace();
        }

        return value;
    }

    public static String getSspHardwareData() {
        return VendorBridgeManager.getSSPHardwareData();
    }

    public static boolean isSspAvailable() {
        return VendorBridgeManager.isSSPAvailable();
    }

    public static String getUniqueId() {
        // Unlike getPreDownloadSwitch, this call has no try/catch, so any exception from the
        // manager reaches the caller.
        return VendorBridgeManager.getSystemData(VendorKey.UNIQUE_ID.getKeyStr(), "");
    }

    public static boolean isBridgeConnected() {
        return bridgeConnected;
    }

    public static VendorBridgeType getVendorType() {
        return vendorType;
    }

    public static void sendGameData(int key, String value) {
        // Data is dropped without a log while no vendor is set, but a refusal by the filter is
        // logged.
        if (vendorType != VendorBridgeType.NONE) {
            if (isGameDataAllowed(key, value)) {
                VendorBridgeManager.updateGameInfo(identity(key), transformGameData(key, value));
            } else {
                LogUtil.debug("game data key: %d & value: %s is forbidden to send to vendor.", key, value);
            }
        }
    }

    public static void updateGameInfoWithSsp(HashMap<String, String> gameData, HashMap<String, String> sspData) {
        if (vendorType != VendorBridgeType.NONE) {
            // Keys are parsed from strings; a key that is not an integer throws inside the try and
            // only that entry is skipped.
            HashMap<Integer, String> filteredMap = new HashMap<>();
            // 处理需要使用云控过滤的数据的key可能存在的转换
            Set<Map.Entry<String, String>> gameDataSet = gameData.entrySet();
            Iterator<Map.Entry<String, String>> iterator = gameDataSet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                try {
                    int intKey = Integer.parseInt(entry.getKey());
                    String value = entry.getValue();
                    if (isGameDataAllowed(intKey, value)) {
                        filteredMap.put(identity(intKey), transformGameData(intKey, value));
                    }
                } catch (Exception e) {
                    LogUtil.debug("game key data shouldn't be a string, ple check! key: %s", entry.getKey());
                }
            }
            // 直接转换吐回去，不过滤
            if (sspData != null) {
                // SSP entries skip isGameDataAllowed but are still transformed, and because they
                // are put after the game entries, an SSP value replaces a game value with the same
                // key.
                Set<Map.Entry<String, String>> sspDataSet = sspData.entrySet();
                Iterator<Map.Entry<String, String>> iterator1 = sspDataSet.iterator();
                while (iterator1.hasNext()) {
                    Map.Entry<String, String> entry = iterator1.next();
                    try {
                        int intKey = Integer.parseInt(entry.getKey());
                        String value = entry.getValue();
                        filteredMap.put(identity(intKey), transformGameData(intKey, value));
                    } catch (Exception e) {
                        LogUtil.debug("ssp key data shouldn't be a string, ple check! key: %s", entry.getKey());
                    }
                }
            }
            // The map is sent even if every entry was filtered out or skipped.
            VendorBridgeManager.updateGameInfoToSSP(filteredMap);
        }
    }

    public static void updateSspGameInfo(int dataCode, String value, HashMap<String, String> dataMap) {
        if (vendorType != VendorBridgeType.NONE) {
            if (isGameDataAllowed(dataCode, value)) {
                if (dataMap != null) {
                    HashMap<Integer, String> sspDataMap = new HashMap<>();
                    // The main pair is stored untransformed, and a dataMap entry with the same
                    // key, stored after it, replaces it.
                    sspDataMap.put(dataCode, value);
                    Set<Map.Entry<String, String>> sspDataSet = dataMap.entrySet();
                    Iterator<Map.Entry<String, String>> iterator = sspDataSet.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        try {
                            int intKey = Integer.parseInt(entry.getKey());
                            String value2 = entry.getValue();
                            sspDataMap.put(identity(intKey), transformGameData(intKey, value2));
                        } catch (Exception e) {
                            LogUtil.debug("ssp key data shouldn't be a string, ple check!");
                        }
                    }
                    VendorBridgeManager.updateGameInfoToSSP(sspDataMap);
                } else {
                    // Without an extra map, the single pair goes through the manager's key/value
                    // overload, again without transformGameData.
                    VendorBridgeManager.updateGameInfoToSSP(dataCode, value);
                }
            }
        }
    }

    public static void updateGameInfo(HashMap<String, String> data) {
        if (vendorType != VendorBridgeType.NONE) {
            // Same filter-and-transform loop as updateGameInfoWithSsp, but refusals are logged and
            // the result goes to updateGameInfo instead of the SSP path.
            HashMap<Integer, String> map = new HashMap<>();
            // 不能保证key一定为整数
            Set<Map.Entry<String, String>> set = data.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                try {
                    int intKey = Integer.parseInt(key);
                    String value = entry.getValue();
                    if (isGameDataAllowed(intKey, value)) {
                        map.put(identity(intKey), transformGameData(intKey, value));
                    } else {
                        LogUtil.debug("game data in map key: %d & value: %s is forbidden to send to vendor.", intKey, value);
                    }
                } catch (Exception e) {
                    LogUtil.debug("game data for vendor transform exception. key: %s", key);
                }
            }
            // An empty map is still passed on when no entry survives.
            VendorBridgeManager.updateGameInfo(map);
        }
    }

    // key 目前不做转换，原样返回
    private static int identity(int originKey) {
        return originKey;
    }

    private static boolean isGameDataAllowed(int dataCode, String value) {
        // RESET_THREAD_TID and OPEN_ID are always refused; the other listed keys are refused only
        // when their cloud switch is off. Any key, listed or not, is then refused if the cloud
        // sspFilter exists and matches the key string with its value. Example: SCENE with scene
        // reporting turned off returns false.
        return !(dataCode == DataKey.SCENE.getCode() && !CloudCtrl.isSceneReportAllowed()) &&
                !(dataCode == DataKey.THREAD_TID.getCode() && !CloudCtrl.isThreadTidAllowed()) &&
                !(dataCode == DataKey.LIGHT_THREAD_TID.getCode() && !CloudCtrl.isLightThreadTidAllowed()) &&
                !(dataCode == DataKey.RESET_THREAD_TID.getCode()) &&
                !(dataCode == DataKey.USERS_COUNT.getCode() && !CloudCtrl.isUsersCountAllowed()) &&
                !(dataCode == DataKey.NET_LATENCY.getCode() && !CloudCtrl.isNetLatencyAllowed()) &&
                !(dataCode == DataKey.CPU_LEVEL.getCode() && !CloudCtrl.isCpuLevelAllowed()) &&
                !(dataCode == DataKey.GPU_LEVEL.getCode() && !CloudCtrl.isGpuLevelAllowed()) &&
                !(dataCode == DataKey.OPEN_ID.getCode()) &&
                !(ConfigManager.getInstance().cloudConfig.sspFilter != null && ConfigManager.getInstance().cloudConfig.sspFilter.isFiltered(String.valueOf(dataCode), value));
    }

    private static String transformGameData(int dataCode, String value) {
        // Only SCENE is transformed; all other keys keep their value.
        if (dataCode == DataKey.SCENE.getCode()) {
            // 需要进行转换
            String result = transformScene(value, VendorBridgeManager.getAvailableVendorBridgeType());
            LogUtil.debug("Game data scene need transform, last: %s , new: %s", value, result);
            // The transformed scene, not the raw one, is saved in CloudCtrl, and that happens on
            // every allowed SCENE send.
            CloudCtrl.setScene(result);
            return result;
        }
        return value;
    }

    private static boolean shouldSendThermal(VendorBridgeType vendorType, VendorKey vendorKey, String value) {
        // The value must parse as an integer; nothing here catches a NumberFormatException.
        int currentLevel = Integer.parseInt(value);
        if (currentLevel == lastThermalLevel) {
            return false;
        } else {
            long now = SystemClock.elapsedRealtime();
            // A changed raw level is still held back when its mapped level equals that of the last
            // sent level and less than 5000 ms have passed. Example with VIVO_SOCKET: 3 sent at 0
            // ms; 4 at 2000 ms maps to 2 as well and is held back; 4 at 6000 ms is sent.
            if (mapVendorLevel(VendorBridgeHelper.vendorType, currentLevel) == mapVendorLevel(VendorBridgeHelper.vendorType, lastThermalLevel)
                    && now - lastThermalUpdateTime < 5000) {
                // 检查供应商等级是否相等，距离上次上报等级超过5s再上报
                return false;
            } else {
                // Only sent readings update the state, so held-back readings are compared against
                // the last level that was sent.
                lastThermalLevel = currentLevel;
                lastThermalUpdateTime = now;
                return true;
            }
        }
    }

    private static String buildThermalJson(VendorBridgeType vendorType, VendorKey vendorKey, String value) {
        String result = null;
        try {
            // The caught exception covers a non-numeric value as well as JSON errors, and in both
            // cases the result is null.
            int level = Integer.parseInt(value);
            JSONObject jsonObject = new JSONObject();
            if (vendorKey == VendorKey.TEMPERATURE_LEVEL) {
                jsonObject.put(VendorKey.TEMPERATURE_LEVEL.getKeyStr(), String.valueOf(level));
                // A temperature reading produces all three keys, with the frequency signal fixed
                // to "2" and the frequency level derived from the temperature through
                // mapVendorLevel.
                jsonObject.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), "2");
                jsonObject.put(VendorKey.FREQUENCY_LEVEL.getKeyStr(), String.valueOf(mapVendorLevel(vendorType, level)));
            } else if (vendorKey == VendorKey.FREQUENCY_LEVEL) {
                jsonObject.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), "2");
                jsonObject.put(VendorKey.FREQUENCY_LEVEL.getKeyStr(), String.valueOf(mapVendorLevel(vendorType, level)));
            } else if (vendorKey == VendorKey.FREQUENCY_SIGNAL) {
                // A frequency signal of 2 is left out, so the object stays empty and the caller
                // drops it.
                if (level != 2) {
                    jsonObject.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), value);
                }
            }
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a raw level onto 0, 1 or 2 according to the vendor. For the two name strings matched
     * first, level 2 maps to 1 and level 3 or more maps to 2. For the third name string and the
     * grouped enum cases, 1 maps to 1 and 2 or more map to 2. VIVO_SOCKET maps 1 and 2 to 1.
     */
    private static int mapVendorLevel(VendorBridgeType vendorType, int level) {
        if (vendorType != null) {
            // Name checks come before the switch, so a type whose name matches one of these
            // strings never reaches the switch below.
            if (vendorType.getName().equalsIgnoreCase("huawei") ||
                vendorType.getName().equalsIgnoreCase("koghuawei")) {
                if (level >= 3) {
                    return 2;
                } else if (level == 2) {
                    return 1;
                }
                return 0;
            } else if (vendorType.getName().equalsIgnoreCase("samsung2")) {
                return level >= 2 ? 2 : level == 1 ? 1 : 0;
            }
        }
        // The switch needs a non-null vendorType; the null check above only guards the name
        // comparisons.
        switch (vendorType) {
            case VIVO_SOCKET:
                if (level >= 3) {
                    return 2;
                }
                if (level >= 1) {
                    return 1;
                }
                return 0;
            case SAMSUNG_INTERNATIONAL:
            case XIAOMI:
            case OPPO:
            case SOCKET:
            case KOGSOCKET:
                return level >= 2 ? 2 : level == 1 ? 1 : 0;
            default:
                // Any other type, NONE included, goes through clampLevel.
                return clampLevel(level);
        }
    }

    // 用于保护等级信息在[0,2]范围内
    private static int clampLevel(int level) {
        // Examples: 5 gives 2, 2 gives 1, 1 gives 1, 0 or -1 gives 0.
        return level >= 3 ? 2 : level < 1 ? 0 : 1;
    }

    private static ArrayList<VendorBridgeType> getAvailableVendorTypes() {
        ArrayList<VendorBridgeType> vendorBridgeTypes = new ArrayList<>();
        // The caller receives null only when the cloud channel list is null; an empty list gives
        // an empty result.
        ArrayList<String> vendorList = ConfigManager.getInstance().cloudConfig.vendorNames.getChannels();
        if (vendorList == null) {
            return null;
        }
        for (String name : vendorList) {
            VendorBridgeType type = VendorBridgeType.getTypeByStr(name);
            // Names that do not resolve to a known type come back as NONE and are dropped.
            if (type != VendorBridgeType.NONE) {
                vendorBridgeTypes.add(type);
            }
        }
        return vendorBridgeTypes;
    }

    /**
     * 厂商Bridge检测完成后，重新发送缓存的数据
     */
    public static void resendCachedData() {
        // Number keys are collected into one batch, String keys are dispatched one by one, and any
        // other key type is only logged.
        ConcurrentHashMap<Object, String> pendingCache = CloudCtrl.pendingCache;
        if (pendingCache != null && pendingCache.size() > 0) {
            HashMap<Object, String> sspMap = new HashMap<>();
            for (Map.Entry<Object, String> objectStringEntry : pendingCache.entrySet()) {
                if (objectStringEntry.getKey() instanceof Number) {
                    sspMap.put(objectStringEntry.getKey(), String.valueOf(objectStringEntry.getValue()));
                } else if (objectStringEntry.getKey() instanceof String) {
                    MessageDispatcher.getInstance().dispatch(String.valueOf(objectStringEntry.getKey()), String.valueOf(objectStringEntry.getValue()));
                } else {
                    LogUtil.error("cache data format is not matched.");
                }
            }
            // The batch goes out after the loop in a single dispatch, also when no key in the
            // cache was numeric.
            MessageDispatcher.getInstance().dispatch(sspMap);
            // Clearing the reference makes a second call take the "no cache" branch instead of
            // sending the same data again.
            CloudCtrl.pendingCache = null;
        } else {
            LogUtil.debug("no cache data need to resend.");
        }
    }

    private static void sendInitialGameInfo() {
        HashMap<Object, String> initialGameInfoMap = new HashMap<>();
        // The scene is always set to the START code; the other entries are added only when their
        // cloud setting is present or enabled.
        initialGameInfoMap.put(DataKey.SCENE.getKey(), ActionState.START.getCode());
        if (!TextUtils.isEmpty(ConfigManager.getInstance().cloudConfig.netLatencyOptScene)) {
            initialGameInfoMap.put(DataKey.NET_LATENCY_OPT_SCENE.getKey(), ConfigManager.getInstance().cloudConfig.netLatencyOptScene);
        }
        if (CloudCtrl.featureConfig.localWifiOptimize) {
            initialGameInfoMap.put(DataKey.LOCAL_WIFI_OPTIMIZE.getKey(), "1");
        }
        if (CloudCtrl.featureConfig.wifiUplinkOptimize) {
            initialGameInfoMap.put(DataKey.WIFI_UPLINK_OPTIMIZE.getKey(), "1");
        }
        // 是否开启网络智能选择
        if (CloudCtrl.featureConfig.netSmartSelection) {
            initialGameInfoMap.put(DataKey.NET_SMART_SELECTION.getKey(), "1");
        }
        // This goes through MessageDispatcher rather than straight to the manager, so these values
        // go down the same dispatch path as other game data.
        MessageDispatcher.getInstance().dispatch(initialGameInfoMap);
    }

    private static String transformScene(String scene, VendorBridgeType bridgeType) {
        String uploadedScene;
        // The original scene is kept in three cases: transforming is not needed, the cloud config
        // has no transformer, or the transformer returns null for this scene.
        if (!CloudCtrl.isTransformSceneNeeded()) {
            // 不需要进行转换，直接返回原来的数据
            LogUtil.debug("do not need transform scene for vendor/game/channel.");
            return scene;
        }
        if (ConfigManager.getInstance().cloudConfig.sceneTransformer == null) {
            // 没有找到映射直接返回原来的数据
            LogUtil.debug("can't get transform scene config from cloud, ple check it.");
            return scene;
        }
        uploadedScene = ConfigManager.getInstance().cloudConfig.sceneTransformer.transform(scene);
        if (uploadedScene == null) {
            uploadedScene = scene;
        }
        return uploadedScene;
    }
}
