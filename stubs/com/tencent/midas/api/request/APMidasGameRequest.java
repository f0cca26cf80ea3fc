package com.tencent.midas.api.request;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. A request to
 * buy game coins.
 */
public class APMidasGameRequest extends APMidasBaseRequest {
}
