package com.tencent.midas.api.request;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. A request to
 * buy goods directly, with what the pay screen shows of them.
 */
public class APMidasGoodsRequest extends APMidasBaseRequest {
    public int mallType;
    public int tokenType;
    public String prodcutId = "";
    public String goodsTokenUrl = "";
    public final ExtendInfo extendInfo = new ExtendInfo();

    public static class ExtendInfo {
        public String unit = "";
        public boolean isShowNum;
    }
}
