/*
 * The callback through which each finished sample reaches the caller.
 */
package com.tencent.turing;

/**
 * Hears each finished sample: retCode 0 with the sample, or another code with no usable data.
 */
public interface MasterDataListener extends Callback {
    void onMasterDataCallBack(int retCode, MasterData data);
}
