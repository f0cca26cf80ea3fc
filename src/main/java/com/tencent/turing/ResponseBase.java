/*
 * The base of every protocol message. readFrom hands the decoding of the subclass's public fields
 * to CodecUtil, so subclasses declare only fields.
 */
package com.tencent.turing;

/**
 * A message of the SDK's protocol. Its public instance fields are its content; CodecUtil writes
 * and reads them (see CodecUtil.serialize).
 */
public abstract class ResponseBase {

    /**
     * Fills this message's fields from the reader; throws a RuntimeException when the bytes run
     * out or do not fit.
     */
    public void readFrom(ByteReader reader) {
        CodecUtil.readFields(this, reader);
    }
}
