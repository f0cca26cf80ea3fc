/*
 * A field-only message; SessionStore.buildSessionRequest passes a fresh, empty one to
 * Request.Builder.withHeader.
 */
package com.tencent.turing;

/**
 * The answer to the persistent-id request (SessionStore).
 */
public class SessionIdResponse extends ResponseBase {
    public String sessionId;
}
