package com.pay.api;

/**
 * Stand-in, not part of the product: the older Midas pay API (com.pay.api) is outside this build. The result of one
 * pay or service opening.
 */
public class APPayResponseInfo {
    public int resultCode;
    public String resultMsg = "";
    public int realSaveNum;
    public int payChannel;
    public int payState;
    public int provideState;
    public String extendInfo = "";
    public String payReserve1 = "";
    public String payReserve2 = "";
    public String payReserve3 = "";

    @Override
    public String toString() {
        return "resultCode=" + resultCode + " resultMsg=" + resultMsg + " realSaveNum=" + realSaveNum;
    }
}
