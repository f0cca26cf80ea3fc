/*
 * A field-only message; CodecUtil handles its public fields as for any other ResponseBase.
 */
package com.tencent.turing;

/**
 * Sent with every request: the session token from the last handshake and the persistent id.
 */
public class RequestHeader extends ResponseBase {
    public int version;
    public String token;
    public String sessionId;
}
