package com.tencent.midas.api.request;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. A request to
 * open a service (a monthly subscription).
 */
public class APMidasMonthRequest extends APMidasBaseRequest {
    public int serviceType;
    public String serviceCode = "";
    public String serviceName = "";
    public String remark = "";
}
