/*
 * CodecUtil encodes these fields by name, metaData before requestSeq, mixed in among any inherited
 * public fields.
 */
package com.tencent.turing;

/**
 * The caller's ClientAttachInfo as sent with a sample.
 */
public class AttachedRequest extends ResponseBase {
    public long requestSeq;
    public String metaData;
}
