package com.tencent.midas.api;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. How a pay
 * launched with APMidasPayAPI.launchPay answers.
 */
public interface IAPMidasPayCallBack {
    void MidasPayCallBack(APMidasResponse response);

    void MidasPayNeedLogin();
}
