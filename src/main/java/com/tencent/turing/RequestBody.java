/*
 * A message with one byte field for the handshake payload.
 */
package com.tencent.turing;

/**
 * The session handshake's body: the session key, wrapped with the server's public key.
 */
public class RequestBody extends ResponseBase {
    public byte[] data;
}
