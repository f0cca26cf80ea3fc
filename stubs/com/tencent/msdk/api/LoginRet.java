package com.tencent.msdk.api;

import java.util.Vector;

/**
 * Stand-in, not part of the product: the MSDK login SDK is outside this build. A login record as
 * WGPlatform.WGGetLoginRecord fills it.
 */
public class LoginRet {
    public int flag;
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public Vector<TokenRet> token = new Vector<>();
}
