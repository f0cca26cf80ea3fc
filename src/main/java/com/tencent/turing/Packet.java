/*
 * A message that holds one command's serialized body with its cmd, kind and flag bits.
 */
package com.tencent.turing;

/**
 * One command's body in a request (see RequestClient.buildPacket). Flag 2: no XXTEA layer.
 */
public class Packet extends ResponseBase {
    public int kind;
    public int cmd;
    public int flags;
    public byte[] data;
}
