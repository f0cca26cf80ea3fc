package com.pay.api;

/**
 * Stand-in, not part of the product: the older Midas pay API (com.pay.api) is outside this build. How a pay launched
 * through APPayGameService answers its delegate.
 */
public interface IAPPayGameServiceCallBack {
    void PayGameServiceCallBack(APPayResponseInfo responseInfo);

    void PayGameNeedLogin();
}
