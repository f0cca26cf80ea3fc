/*
 * Frames a body as the command id, then the CRC32 of the body, then the body itself. Unframing
 * recomputes the CRC32 over everything after the first eight bytes and returns that remainder only
 * when it matches. The leading command id is written by encrypt but skipped by decrypt.
 */
package com.tencent.turing;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * The body layer between deflate and XXTEA: frames the body with its command and a CRC32 of it,
 * so the far end rejects a body that was damaged or opened with the wrong key.
 */
public class RequestCipher {

    public static byte[] encrypt(int sid, byte[] data) {
        if (data == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        // For example, 3 data bytes give an 11-byte frame. The CRC32 is cast to int, so its top
        // bit becomes the sign, and decrypt compares after the same cast.
        return ByteBuffer.allocate(8 + data.length).putInt(sid).putInt((int) crc.getValue()).put(data).array();
    }

    /**
     * The framed body, or null when it is missing, short or fails its check.
     */
    public static byte[] decrypt(byte[] data) {
        if (data == null || data.length < 8) {
            return null;
        }
        ByteBuffer frame = ByteBuffer.wrap(data);
        // Skips the command id; decrypt never compares it with anything.
        frame.getInt();
        int check = frame.getInt();
        byte[] body = new byte[frame.remaining()];
        frame.get(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        return (int) crc.getValue() == check ? body : null;
    }
}
