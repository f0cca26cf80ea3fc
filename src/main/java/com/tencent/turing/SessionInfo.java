/*
 * A field-only message; intervalSeconds is a long count of seconds.
 */
package com.tencent.turing;

/**
 * The handshake's answer: the session token and how long the server keeps it.
 */
public class SessionInfo extends ResponseBase {
    public String sessionId;
    public long intervalSeconds;
}
