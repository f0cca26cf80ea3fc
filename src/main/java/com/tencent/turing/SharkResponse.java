/*
 * A field-only message of two counts, both 0 until readFrom fills them.
 */
package com.tencent.turing;

/**
 * The server's answer to an upload: how many touch points and crash reports it took.
 */
public class SharkResponse extends ResponseBase {
    public int points;
    public int reports;
}
