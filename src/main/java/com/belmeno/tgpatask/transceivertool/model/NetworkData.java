/*
 * Holds one probe round as public mutable fields, defaulting to empty strings, zeros and a true
 * result, so an untouched instance reads as a success.
 */
package com.belmeno.tgpatask.transceivertool.model;

/**
 * One UDP round of a probe: times are wall-clock milliseconds, mRTT is mRecvTime - mSendTime.
 * A round is a success until it fails (mResult false).
 */
public class NetworkData {
    public String mServerIP = "";
    public int mSequenceNumber = 0;
    public long mConnectTime = 0L;
    public long mSendTime = 0L;
    public long mRecvTime = 0L;
    public int mRTT = 0;
    public String mRawContent = "";
    public boolean mResult = true;
}
