package com.pay.api;

/**
 * Stand-in, not part of the product: the older Midas pay API (com.pay.api) is outside this build. How a service
 * opening through APPayOpenService answers its delegate.
 */
public interface IAPPayOpenServiceCallBack {
    void PayOpenServiceCallBack(APPayResponseInfo responseInfo);

    void PayOpenServiceNeedLogin();
}
