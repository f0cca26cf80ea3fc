/*
 * Five string getters the SDK can call; only getSDCid takes an argument, a boolean.
 */
package com.tencent.turingsmi.sdk;

/**
 * The device ids the caller may hand to the SDK; any of them may be null.
 */
public interface ITuringInfoProvider {
    String getSDCid(boolean first);

    String getAndroidId();

    String getModel();

    String getImsi();

    String getImei();
}
