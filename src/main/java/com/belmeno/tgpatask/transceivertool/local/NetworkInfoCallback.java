/*
 * Receives measurement results: a list of delay entries, or a bandwidth result as one string.
 */
package com.belmeno.tgpatask.transceivertool.local;

import java.util.ArrayList;

/**
 * The caller's answer for TransceiverManager's network measurements.
 */
public interface NetworkInfoCallback {
    void notifyDelayInfo(ArrayList<NetworkInfo> networkInfoList);

    void notifyBandwidth(String result);
}
