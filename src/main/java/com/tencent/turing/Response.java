/*
 * An immutable record except for the parsed reply and the exception, which can be set after
 * construction. ofCode builds a failure that carries only a code and leaves data, item and reply
 * null, so callers must check the code before using them.
 */
package com.tencent.turing;

/**
 * The outcome of a Request: code 0 with the reply's body, or an error code (see
 * RequestClient.RequestHandler.processMessage).
 */
public class Response {
    private final byte[] data;
    private final int code;
    private final ResponseItem item;
    /**
     * Not final, so that setResponse can replace it after construction; exception likewise stays
     * null until setException is called.
     */
    private ResponseBase response;
    private Throwable exception;

    public Response(byte[] data, int code, ResponseBase response, ResponseItem item) {
        this.data = data;
        this.code = code;
        this.response = response;
        this.item = item;
    }

    public static Response ofCode(int code) {
        return new Response(null, code, null, null);
    }

    public byte[] getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public ResponseItem getItem() {
        return item;
    }

    public ResponseBase getResponse() {
        return response;
    }

    public void setResponse(ResponseBase response) {
        this.response = response;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
