/*
 * Static helpers that prepare captured touch data for a request. They convert maps to key/value
 * lists, check whether the first sequence of a MasterData holds raw points and track items, and
 * merge one sequence's points into another. They also measure durations from track item timestamps
 * and stamp device, app and SDK fields onto MasterData. The duration helpers run both presence
 * checks first, so they can index the first sequence, track and item list without further null
 * tests.
 */
package com.tencent.turing;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.turingsmi.sdk.ClientAttachInfo;
import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.ITuringInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestHelper {
    /**
     * Returns a new list with one KeyValue per map entry, in the map's iteration order; a null or
     * empty map gives an empty list, never null.
     */
    public static ArrayList<KeyValue> toKeyValueList(HashMap<String, String> extra) {
        ArrayList<KeyValue> keyValues = new ArrayList<>();
        if (extra != null && !extra.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = extra.entrySet().iterator();
            while (iterator.hasNext()) {
                KeyValue keyValue = new KeyValue();
                Map.Entry<String, String> entry = iterator.next();
                keyValue.key = entry.getKey();
                keyValue.value = entry.getValue();
                keyValues.add(keyValue);
            }
        }
        return keyValues;
    }

    /**
     * Appends src's raw points to dest's list and creates that list if it is missing; src's list
     * is left as is, so the same TouchEvent objects end up in both. Does nothing if either
     * sequence is null.
     */
    public static void mergeRawPoints(TouchSequence dest, TouchSequence src) {
        if (dest != null && src != null) {
            if (dest.rawPoints == null) {
                dest.rawPoints = new ArrayList<>();
            }
            if (src.rawPoints != null) {
                dest.rawPoints.addAll(src.rawPoints);
            }
        }
    }

    /**
     * Only the first sequence is examined; true when it exists and has a non-empty rawPoints list.
     */
    public static boolean hasRawPoints(MasterData masterData) {
        if (masterData != null
                && masterData.sequences != null
                && !masterData.sequences.isEmpty()
                && masterData.sequences.get(0) != null
                && masterData.sequences.get(0).rawPoints != null
                && !masterData.sequences.get(0).rawPoints.isEmpty()) {
            ArrayList<TouchEvent> list = masterData.sequences.get(0).rawPoints;
            return list != null && !list.isEmpty();
        }
        return false;
    }

    /**
     * Returns a KeyValue under the key turingFd holding the current device id, or null when that
     * id is empty, so callers must handle null.
     */
    public static KeyValue buildFdEntry() {
        KeyValue entry = null;
        if (!TextUtils.isEmpty(DeviceInfoHolder.getInstance().getDeviceId())) {
            entry = new KeyValue();
            entry.key = "turingFd";
            entry.value = DeviceInfoHolder.getInstance().getDeviceId();
        }
        return entry;
    }

    /**
     * True only when the first sequence's first track has a non-empty items list; later sequences
     * and tracks are never looked at.
     */
    public static boolean hasTrackPoints(MasterData masterData) {
        if (masterData != null
                && masterData.sequences != null
                && !masterData.sequences.isEmpty()
                && masterData.sequences.get(0) != null
                && masterData.sequences.get(0).tracks != null
                && !masterData.sequences.get(0).tracks.isEmpty()
                && masterData.sequences.get(0).tracks.get(0) != null
                && masterData.sequences.get(0).tracks.get(0).items != null
                && !masterData.sequences.get(0).tracks.get(0).items.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Copies requestSeq and metaData from the attach info; a null argument yields an
     * AttachedRequest with its default field values.
     */
    public static AttachedRequest fromAttachInfo(ClientAttachInfo attachInfo) {
        AttachedRequest attachedRequest = new AttachedRequest();
        if (attachInfo != null) {
            attachedRequest.requestSeq = attachInfo.requestSeq;
            attachedRequest.metaData = attachInfo.metaData;
        }
        return attachedRequest;
    }

    /**
     * Span between the first and last item of the first track, taken as an absolute difference so
     * item order does not matter; timestamps 1000 and 1450 give 450. Returns 0 unless both track
     * items and raw points are present, or when either end item is null.
     */
    public static long getDuration(MasterData masterData) {
        long duration = 0;
        if (hasTrackPoints(masterData) && hasRawPoints(masterData)) {
            ArrayList<DataItem> list = masterData.sequences.get(0).tracks.get(0).items;
            DataItem start = list.get(0);
            DataItem end = list.get(list.size() - 1);
            if (start != null && end != null) {
                duration = Math.abs(end.timestamp - start.timestamp);
            }
        }
        return duration;
    }

    /**
     * Gap from the last item of cache's first track to the first item of main's first track; cache
     * ending at 2000 and main starting at 2300 give 300. Both objects must pass both presence
     * checks, otherwise the result is 0.
     */
    public static long getGapDuration(MasterData cache, MasterData main) {
        long gapDuration = 0;
        if (hasTrackPoints(cache)
                && hasRawPoints(cache)
                && hasTrackPoints(main)
                && hasRawPoints(main)) {
            ArrayList<DataItem> list = cache.sequences.get(0).tracks.get(0).items;
            ArrayList<DataItem> listMain = main.sequences.get(0).tracks.get(0).items;
            gapDuration = Math.abs(listMain.get(0).timestamp - list.get(list.size() - 1).timestamp);
        }
        return gapDuration;
    }

    /**
     * Appends src's first-track items to dest's first-track items. Nothing happens unless both
     * sides already have a first track with an item list; unlike mergeRawPoints, no list is
     * created.
     */
    public static void mergeTrackPoints(TouchSequence dest, TouchSequence src) {
        if (dest != null && src != null) {
            if (dest.tracks != null
                    && !dest.tracks.isEmpty()
                    && dest.tracks.get(0).items != null
                    && src.tracks != null
                    && !src.tracks.isEmpty()
                    && src.tracks.get(0).items != null) {
                dest.tracks.get(0).items.addAll(src.tracks.get(0).items);
            }
        }
    }

    /**
     * Fills the header fields of masterData from constants, the context's sensor state, the init
     * config's info provider and the app context. Any null argument returns at once and leaves
     * masterData untouched.
     */
    public static void fillRequestInfo(
            ModuleContext ctx, MasterData masterData, DataUsageType type) {
        if (ctx == null || masterData == null || type == null) {
            return;
        }
        masterData.sdkVersion = 301076;
        masterData.encryptType = 10L;
        // The identify type and the identify-train type each get their own code; every other usage
        // type falls back to one shared default code.
        if (DataUsageType.DATA_USAGE_TYPE_IDENTIFY == type) {
            masterData.usageType = 0;
        } else if (DataUsageType.DATA_USAGE_TYPE_IDENTIFY_TRAIN == type) {
            masterData.usageType = 3;
        } else {
            masterData.usageType = 2;
        }
        // Copies the sensor bitmap held in the context's sensor state at the moment of the call.
        masterData.sensorFlags = ctx.getSensorState().sensorFlags;
        ITuringInfoProvider provider = ctx.getInitConfig().getTInfoProvider();
        // The three ids are joined with underscores in a fixed order, each passed through
        // safeString; values a, b and c give a_b_c.
        if (provider != null) {
            masterData.deviceIds =
                    DeviceInfoUtil2.safeString(provider.getSDCid(true))
                            + "_"
                            + DeviceInfoUtil2.safeString(provider.getSDCid(false))
                            + "_"
                            + DeviceInfoUtil2.safeString(provider.getAndroidId());
        }
        masterData.platform = 2;
        masterData.brand = Build.BRAND;
        // Without a provider, deviceIds, model, imsi and imei keep whatever values they had, while
        // the Build and app fields are still set.
        if (provider != null) {
            masterData.model = DeviceInfoUtil2.safeString(provider.getModel());
        }
        masterData.appId = DeviceInfoUtil2.getAppId(ctx.getContext());
        masterData.appKey = "YOUR_APP_KEY";
        masterData.appVersion = DeviceInfoUtil2.getAppVersion(ctx.getContext());
        if (provider != null) {
            masterData.imsi = DeviceInfoUtil2.safeString(provider.getImsi());
        }
        masterData.fingerprint = Build.FINGERPRINT;
        masterData.sdkInt = Build.VERSION.SDK_INT;
        masterData.sysType = 10;
        if (provider != null) {
            masterData.imei = DeviceInfoUtil2.safeString(provider.getImei());
        }
    }
}
