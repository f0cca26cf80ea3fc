/*
 * CodecUtil encodes these fields in name order, timestamp, x, y, z, alongside any inherited ones.
 */
package com.tencent.turing;

/**
 * One reading of a data list sent during a sample (DataCallback.sendDataList).
 */
public class DataItem extends ResponseBase {
    public long timestamp;
    public float x;
    public float y;
    public float z;
}
