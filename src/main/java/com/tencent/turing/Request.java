/*
 * Immutable once built: Builder takes the three ids up front, header, body and listener are
 * optional chained settings, and build copies them all.
 */
package com.tencent.turing;

/**
 * One request for RequestClient's handler thread: the body sent under cmd, the message the reply
 * is read into (the header), and who hears the Response. itemId is the packet's place in the
 * request, which the server's ResponseItem names.
 */
public class Request {
    public interface ResponseListener {
        void onResponse(Response response);
    }

    private final int cmd;
    private final int transportId;
    private final int itemId;
    private final ResponseBase header;
    private final ResponseBase body;
    private final ResponseListener listener;

    private Request(Builder builder) {
        this.cmd = builder.cmd;
        this.transportId = builder.transportId;
        this.itemId = builder.itemId;
        this.header = builder.header;
        this.body = builder.body;
        this.listener = builder.listener;
    }

    public int getCmd() {
        return cmd;
    }

    public int getTransportId() {
        return transportId;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * The body's bytes; empty without a body.
     */
    public byte[] getData() {
        // Serializes the body again on every call, so changes to the body after build show up in
        // later calls.
        byte[] data = CodecUtil.serialize(body);
        // A null result, as with no body, becomes an empty array, so callers never get null.
        return data == null ? new byte[0] : data;
    }

    /**
     * Returns the header message, the one the reply is read into.
     */
    public ResponseBase getCallback() {
        return header;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public static class Builder {
        private final int cmd;
        private final int transportId;
        private final int itemId;
        private ResponseBase header;
        private ResponseBase body;
        private ResponseListener listener;

        /**
         * The ids are required here, so they cannot be left unset.
         */
        public Builder(int cmd, int transportId, int itemId) {
            this.cmd = cmd;
            this.transportId = transportId;
            this.itemId = itemId;
        }

        public Builder withHeader(ResponseBase header) {
            this.header = header;
            return this;
        }

        public Builder withBody(ResponseBase body) {
            this.body = body;
            return this;
        }

        public Builder withListener(ResponseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call makes a new Request from the builder's current values, so the builder can be
         * reused.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
