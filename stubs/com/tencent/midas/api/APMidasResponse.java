package com.tencent.midas.api;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. The result of
 * one pay, as the pay screen hands it back.
 */
public class APMidasResponse {
    public int resultCode;
    public int resultInerCode;
    public String resultMsg = "";
    public int realSaveNum;
    public int payChannel;
    public int payState;
    public int provideState;
    public String extendInfo = "";
}
