package com.tencent.midas.api.request;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. The fields
 * common to every pay request, as MidasPay fills them.
 */
public class APMidasBaseRequest {
    public String offerId = "";
    public String openId = "";
    public String openKey = "";
    public String sessionId = "";
    public String sessionType = "";
    public String zoneId = "";
    public String pf = "";
    public String pfKey = "";
    public String acctType = "";
    public String saveValue = "";
    public boolean isCanChange;
    public int resId;
    public String reserv = "";
}
