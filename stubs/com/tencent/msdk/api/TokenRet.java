package com.tencent.msdk.api;

/**
 * Stand-in, not part of the product: the MSDK login SDK is outside this build. One token of a
 * login record: its type and value.
 */
public class TokenRet {
    public int type;
    public String value = "";
}
