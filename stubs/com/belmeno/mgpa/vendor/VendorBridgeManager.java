package com.belmeno.mgpa.vendor;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the vendor bridge module (com.belmeno.mgpa.vendor), which
 * reaches the phone makers' performance services, devices and services outside this product.
 * checkAvailableVendorBridge connects to the first candidate type whose maker made this phone
 * (OSTool's manufacturer or brand). The connected service reports the phone's info: its unique id
 * for the device on connecting, its temperature level (the phone's thermal status) on each change,
 * and its pre-download switch when the switch is set through getSystemData. It records the game
 * data it is sent (received()) and drops it while unconnected.
 */
public final class VendorBridgeManager {

    private static IVendorBridge.LogTool logTool;
    private static IVendorBridge.OSTool osTool;
    private static VendorBridgeType connected = VendorBridgeType.NONE;
    private static ServerConnectionListener listener;
    private static String uniqueId = "";
    private static String preDownloadSwitch = "0";
    private static PowerManager powerManager;
    private static PowerManager.OnThermalStatusChangedListener thermalListener;
    private static final List<String> received = new ArrayList<>();

    private VendorBridgeManager() {
    }

    public static synchronized void setProxyUtils(IVendorBridge.LogTool log, IVendorBridge.OSTool os) {
        logTool = log;
        osTool = os;
    }

    /** A null or empty list connects to nothing; an earlier connection is dropped first. */
    public static synchronized void checkAvailableVendorBridge(Context context, List<VendorBridgeType> types,
                                                               final ServerConnectionListener connectionListener) {
        if (connected != VendorBridgeType.NONE) {
            disconnect();
            listener.onConnectionBroken();
        }
        listener = connectionListener;
        String phone = (osTool.getManufacturer() + " " + osTool.getBrand()).toLowerCase(Locale.ROOT);
        for (VendorBridgeType type : types == null ? new ArrayList<VendorBridgeType>() : types) {
            if (type.maker != null && phone.contains(type.maker)) {
                connected = type;
                break;
            }
        }
        logTool.print("vendor bridge: " + types + " on " + phone + " -> " + connected);
        if (connected == VendorBridgeType.NONE) {
            listener.onConnectFail();
            listener.onConnectFinished();
            return;
        }
        listener.onConnectSuccess(connected);
        listener.onConnectFinished();
        uniqueId = UUID.nameUUIDFromBytes((connected.maker + "|" + Build.MODEL + "|" + Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes(StandardCharsets.UTF_8)).toString();
        listener.onUpdatePhoneInfo(VendorKey.UNIQUE_ID, uniqueId);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        thermalListener = new PowerManager.OnThermalStatusChangedListener() {
            @Override
            public void onThermalStatusChanged(int status) {
                report(VendorKey.TEMPERATURE_LEVEL, String.valueOf(status));
            }
        };
        powerManager.addThermalStatusListener(thermalListener);
    }

    public static synchronized VendorBridgeType getAvailableVendorBridgeType() {
        return connected;
    }

    /** The system data of a key: "" while unconnected or for a key or action the service lacks. */
    public static String getSystemData(String keyStr, String value) {
        for (VendorKey key : VendorKey.values()) {
            if (key.getKeyStr().equals(keyStr)) {
                return getSystemData(key, value);
            }
        }
        return "";
    }

    /**
     * The pre-download switch takes {"action":"isSupport"|"getState"|"setState","state":bool} and
     * answers {"state":bool}.
     */
    public static String getSystemData(VendorKey key, String value) {
        String state;
        String switchValue;
        synchronized (VendorBridgeManager.class) {
            if (connected == VendorBridgeType.NONE) {
                return "";
            }
            if (key == VendorKey.UNIQUE_ID) {
                return uniqueId;
            }
            if (key != VendorKey.CTRL_PRE_DOWNLOAD_SERVICE_SWITCH) {
                return "";
            }
            try {
                JSONObject request = new JSONObject(value);
                String action = request.optString("action");
                if ("setState".equals(action)) {
                    preDownloadSwitch = request.optBoolean("state") ? "1" : "0";
                } else if (!"getState".equals(action)) {
                    return "isSupport".equals(action) ? new JSONObject().put("state", true).toString() : "";
                }
                switchValue = preDownloadSwitch;
                state = new JSONObject().put("state", "1".equals(switchValue)).toString();
                if (!"setState".equals(action)) {
                    return state;
                }
            } catch (Exception e) {
                return "";
            }
        }
        report(VendorKey.CTRL_PRE_DOWNLOAD_SERVICE_SWITCH, switchValue);
        return state;
    }

    public static synchronized boolean isSSPAvailable() {
        return connected == VendorBridgeType.SAMSUNG2 || connected == VendorBridgeType.SAMSUNG_INTERNATIONAL;
    }

    /** The phone's hardware as the SSP channel tells it, "" without one. */
    public static String getSSPHardwareData() {
        if (!isSSPAvailable()) {
            return "";
        }
        return "{\"hardware\":\"" + Build.HARDWARE + "\",\"cores\":" + Runtime.getRuntime().availableProcessors() + "}";
    }

    public static void updateGameInfo(int key, String value) {
        HashMap<Integer, String> data = new HashMap<>();
        data.put(key, value);
        take("game", data);
    }

    public static void updateGameInfo(HashMap<Integer, String> data) {
        take("game", data);
    }

    public static void updateGameInfoToSSP(int key, String value) {
        HashMap<Integer, String> data = new HashMap<>();
        data.put(key, value);
        take("ssp", data);
    }

    public static void updateGameInfoToSSP(HashMap<Integer, String> data) {
        take("ssp", data);
    }

    /** The game data taken so far, oldest first, each as "key=value". */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private static synchronized void take(String channel, Map<Integer, String> data) {
        if (connected == VendorBridgeType.NONE) {
            logTool.debug("vendor bridge: not connected, " + channel + " data dropped: " + data);
            return;
        }
        for (Map.Entry<Integer, String> entry : data.entrySet()) {
            received.add(entry.getKey() + "=" + entry.getValue());
        }
        logTool.debug("vendor bridge: " + connected.getName() + " took " + channel + " data " + data);
    }

    private static void report(VendorKey key, String value) {
        ServerConnectionListener current;
        synchronized (VendorBridgeManager.class) {
            current = connected == VendorBridgeType.NONE ? null : listener;
        }
        if (current != null) {
            current.onUpdatePhoneInfo(key, value);
        }
    }

    private static void disconnect() {
        if (powerManager != null) {
            powerManager.removeThermalStatusListener(thermalListener);
            powerManager = null;
        }
        connected = VendorBridgeType.NONE;
    }
}
