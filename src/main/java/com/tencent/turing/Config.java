/*
 * Implemented by the module's user; getIdentity returns a ResponseBase, the message type CodecUtil
 * serializes field by field.
 */
package com.tencent.turing;

/**
 * What RequestClient asks of its user: the device's identity, sent to get the persistent id.
 */
public interface Config {
    ResponseBase getIdentity();
}
