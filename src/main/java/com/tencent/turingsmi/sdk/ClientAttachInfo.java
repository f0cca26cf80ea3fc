/*
 * A mutable pair of a long sequence number and a metadata string.
 */
package com.tencent.turingsmi.sdk;

/**
 * What the caller attaches to each sample of a run (see IClientProvider).
 */
public class ClientAttachInfo {
    public long requestSeq;
    public String metaData;
}
