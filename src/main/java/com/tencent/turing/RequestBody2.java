/*
 * A data holder for one request: the header, a sequence number and the list of packets, all as
 * public fields.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * What one HTTP request carries: its header, sequence number and packets.
 */
public class RequestBody2 extends ResponseBase {
    public RequestHeader header;
    public int seq;
    public ArrayList<Packet> packets;
}
