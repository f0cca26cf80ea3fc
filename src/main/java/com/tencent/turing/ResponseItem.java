/*
 * A field-only message for each answered packet; a cmd of 10153, for instance, answers packet cmd
 * 153.
 */
package com.tencent.turing;

/**
 * The answer to one packet. id is the packet's place in its request, from 1; cmd is the command
 * answered, in its long form (10000 + the packet's cmd); flags and data as in Packet, flag 1
 * marking a body that is not deflated.
 */
public class ResponseItem extends ResponseBase {
    public int id;
    public int cmd;
    public int flags;
    public byte[] data;
}
