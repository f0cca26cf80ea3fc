package com.tencent.msdk;

/**
 * Stand-in, not part of the product: the MSDK login SDK is outside this build. The platforms a
 * login record can name (0: none).
 */
public class WeGame {
    public static final int WXPLATID = 1;
    public static final int QQPLATID = 2;
}
