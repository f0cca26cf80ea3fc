/*
 * A serializable sample message: one or more TouchSequences with device, app and request details,
 * and optionally statistics and a crash batch.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * A sample as uploaded: its touch sequences, the device and app it came from (see
 * RequestHelper.fillRequestInfo), and what travels with it (statistics, a crash report batch).
 */
public class MasterData extends ResponseBase {
    /**
     * Lists start empty, so code can add to them without a null check.
     */
    public ArrayList<TouchSequence> sequences = new ArrayList<>();
    public int sdkVersion;
    public long encryptType;
    public int usageType;
    public int sensorFlags;
    public String deviceIds;
    public int platform;
    public String brand;
    public String model;
    public String appId;
    public String appKey;
    public String appVersion;
    public String imsi;
    public String fingerprint;
    public int sdkInt;
    public int sysType;
    public String imei;
    public String uniqueId;
    public int scenes;
    public ArrayList<KeyValue> extras = new ArrayList<>();
    /**
     * finishSample sets this only when the start options have a client provider.
     */
    public AttachedRequest attached;
    public String statistics;
    public byte[] crash;
}
