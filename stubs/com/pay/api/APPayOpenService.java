package com.pay.api;

/**
 * Stand-in, not part of the product: the older Midas pay API (com.pay.api) is outside this build. Only the delegate
 * is set; nothing here opens a service.
 */
public class APPayOpenService {
    private static IAPPayOpenServiceCallBack delegate;

    public static void SetDelegate(IAPPayOpenServiceCallBack callBack) {
        delegate = callBack;
    }
}
