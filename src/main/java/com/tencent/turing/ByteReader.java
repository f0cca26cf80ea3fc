/*
 * Reads a byte array in the order and widths CodecUtil writes, tracking position inside a wrapped
 * ByteBuffer.
 */
package com.tencent.turing;

import java.nio.ByteBuffer;

/**
 * Reads the values CodecUtil writes, big-endian. Reading past the end throws a RuntimeException.
 */
public class ByteReader {
    private final ByteBuffer buffer;

    public ByteReader(byte[] data) {
        // A wrapped ByteBuffer starts big-endian, matching DataOutputStream.
        this.buffer = ByteBuffer.wrap(data);
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public float readFloat() {
        return buffer.getFloat();
    }

    public boolean readBoolean() {
        // Any non-zero byte reads as true, not just 1.
        return buffer.get() != 0;
    }

    public byte[] readBytes(int length) {
        // Checked first so an overlong length fails with a clear message and reads nothing.
        if (length > buffer.remaining()) {
            throw new IllegalArgumentException("length " + length + " past the end");
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * parseMessage uses this to reject data that has bytes left after the message.
     */
    public int remaining() {
        return buffer.remaining();
    }
}
