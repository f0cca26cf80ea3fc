/*
 * Encodes and decodes messages by reflection over their public fields, and removes the transport
 * layers around them. parseMessage optionally inflates the data, reads it through ByteReader into
 * the template, and accepts the result only if every byte was used. serialize and readFields walk
 * the same sorted field list, so both sides agree on field order. decryptXtea unpacks bytes into
 * little-endian words, reverses XXTEA with an md5-derived key, and trims the result to the length
 * stored in the last word.
 */
package com.tencent.turing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The protocol's message codec and the helpers of its layers (XXTEA, inflate, md5).
 * <p>
 * A message is written as its public instance fields in name order: int, long, float and boolean
 * as themselves; String (UTF-8), byte[], lists and nested messages behind an int that is -1 for
 * null and otherwise the length, the element count, or 0 for a message.
 */
public final class CodecUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Encryption adds this once per round, so decryption starts at rounds * DELTA and subtracts
     * it; int overflow wraps as the arithmetic needs.
     */
    private static final int DELTA = 0x9e3779b9;

    private CodecUtil() {
    }

    public static byte[] serialize(ResponseBase message) {
        // A null message gives null, and any failure while writing also gives null rather than a
        // partial array.
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeFields(new DataOutputStream(bytes), message);
        } catch (IOException | IllegalAccessException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Fills template from data (inflated first when compressed) and returns it; null when the data
     * is empty, does not fit the message or has bytes left over.
     */
    public static ResponseBase parseMessage(byte[] data, ResponseBase template, boolean compressed) {
        if (template == null || data == null || data.length == 0) {
            return null;
        }
        try {
            // If the data is not valid deflate data, inflate returns null and ByteReader's wrap of
            // null throws, which the catch below turns into null.
            byte[] plain = compressed ? inflate(data) : data;
            ByteReader reader = new ByteReader(plain);
            template.readFrom(reader);
            // Trailing bytes mean the data does not match the template: a message of one int and
            // one long uses exactly 12 bytes, so 13 bytes return null.
            return reader.remaining() == 0 ? template : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void readFields(ResponseBase message, ByteReader reader) {
        try {
            for (Field field : fields(message.getClass())) {
                field.set(message, readValue(reader, field.getGenericType()));
            }
        } catch (ReflectiveOperationException e) {
            // Wrapped as a RuntimeException so parseMessage's catch also handles reflection
            // failures.
            throw new IllegalStateException(e);
        }
    }

    private static void writeFields(DataOutputStream out, Object message) throws IOException, IllegalAccessException {
        for (Field field : fields(message.getClass())) {
            writeValue(out, field.getGenericType(), field.get(message));
        }
    }

    /**
     * getFields returns public fields, inherited ones included; static and transient ones are
     * skipped. Sorting by name fixes an order that getFields does not promise. The comparison is
     * case-sensitive, so "Zeta" comes before "alpha", and renaming a field can move it in the
     * encoding.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        java.util.Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return fields;
    }

    private static Class<?> rawType(Type type) {
        // List<DataItem> gives List; a plain class is returned as is.
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    private static void writeValue(DataOutputStream out, Type type, Object value) throws IOException, IllegalAccessException {
        Class<?> raw = rawType(type);
        // Primitives are handled before the null check, since a primitive field is never null.
        if (raw == int.class) {
            out.writeInt((Integer) value);
        } else if (raw == long.class) {
            out.writeLong((Long) value);
        } else if (raw == float.class) {
            out.writeFloat((Float) value);
        } else if (raw == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (value == null) {
            // -1 marks null for every reference type: strings, arrays, lists and nested messages.
            out.writeInt(-1);
        } else if (raw == String.class || raw == byte[].class) {
            // Length counts bytes, not characters: "hé" is written as 3 and then three UTF-8
            // bytes.
            byte[] bytes = raw == String.class ? ((String) value).getBytes(UTF_8) : (byte[]) value;
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (List.class.isAssignableFrom(raw)) {
            List<?> list = (List<?>) value;
            // List fields must be declared with a type argument, since the element type comes from
            // it.
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            out.writeInt(list.size());
            for (Object item : list) {
                writeValue(out, element, item);
            }
        } else {
            // 0 marks a present nested message; the reader treats any non-negative marker this
            // way, then reads its fields.
            out.writeInt(0);
            writeFields(out, value);
        }
    }

    private static Object readValue(ByteReader in, Type type) throws ReflectiveOperationException {
        Class<?> raw = rawType(type);
        if (raw == int.class) {
            return in.readInt();
        } else if (raw == long.class) {
            return in.readLong();
        } else if (raw == float.class) {
            return in.readFloat();
        } else if (raw == boolean.class) {
            return in.readBoolean();
        }
        // For reference types this int is the null marker, byte length, element count or message
        // marker, as writeValue wrote it.
        int length = in.readInt();
        if (length < 0) {
            return null;
        } else if (raw == String.class) {
            return new String(in.readBytes(length), UTF_8);
        } else if (raw == byte[].class) {
            return in.readBytes(length);
        } else if (List.class.isAssignableFrom(raw)) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < length; i++) {
                list.add(readValue(in, element));
            }
            return list;
        }
        // A nested field's type must extend ResponseBase and have a no-argument constructor;
        // setAccessible lets a private one be used.
        Constructor<?> constructor = raw.getDeclaredConstructor();
        constructor.setAccessible(true);
        ResponseBase message = (ResponseBase) constructor.newInstance();
        readFields(message, in);
        return message;
    }

    /**
     * Returns the 16-byte digest, or null for null input or when MD5 is unavailable.
     */
    public static byte[] md5(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the data is not deflate data.
     */
    public static byte[] inflate(byte[] data) {
        if (data == null) {
            return null;
        }
        // The default Inflater expects zlib-wrapped data, not raw deflate.
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Zero output while it needs more input or a dictionary means truncated or
                // unusable data; returning null stops the loop from spinning forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                // The 4096-byte buffer may fill many times: 10000 bytes of output take three
                // passes.
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Little-endian: byte i goes to bits 8*(i%4) of int i/4. Bytes beyond dst are left out.
     */
    public static void packBytesToInts(byte[] src, int[] dst) {
        for (int i = 0; i < src.length && (i >>> 2) < dst.length; i++) {
            // Bits are ORed in, so dst must start zeroed. Bytes 01 02 03 04 become 0x04030201; a
            // 16-byte md5 fills exactly four words.
            dst[i >>> 2] |= (src[i] & 0xff) << ((i & 3) << 3);
        }
    }

    public static void unpackIntsToBytes(int[] src, int count, byte[] dst) {
        for (int i = 0; i < (count << 2) && i < dst.length; i++) {
            // The inverse of packBytesToInts: word 0x04030201 gives bytes 01 02 03 04; it stops at
            // count words or at dst's end.
            dst[i] = (byte) (src[i >>> 2] >>> ((i & 3) << 3));
        }
    }

    /**
     * Undoes the XXTEA layer of RequestClient.buildPacket, whose key is the md5 of the session
     * key's bytes; the last word holds the plain length. Null when the data does not decrypt to a
     * length that fits.
     */
    public static byte[] decryptXtea(byte[] data, byte[] sessionKey) {
        byte[] key = md5(sessionKey);
        // Needs at least two whole words: one of data and one of length.
        if (data == null || key == null || data.length < 8 || data.length % 4 != 0) {
            return null;
        }
        int[] v = new int[data.length >>> 2];
        packBytesToInts(data, v);
        int[] k = new int[4];
        packBytesToInts(key, k);
        int n = v.length;
        // For 16 bytes, n is 4 and rounds is 6 + 13 = 19; for 8 bytes it is 6 + 26 = 32.
        int rounds = 6 + 52 / n;
        int sum = rounds * DELTA;
        int y = v[0];
        int z;
        while (rounds-- > 0) {
            // Selects which key words this round mixes in, as encryption did for the same sum.
            int e = (sum >>> 2) & 3;
            int p;
            // Words are undone from last to first, each using its already-restored left neighbour
            // as z.
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            }
            z = v[n - 1];
            // After the loop p is 0, so word 0 uses key word (0 ^ e) and the last word as its
            // neighbour.
            y = v[0] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            sum -= DELTA;
        }
        // The decrypted last word holds the plain length, which must fit in the n - 1 words before
        // it: at most 12 bytes when n is 4.
        int length = v[n - 1];
        // A length out of range means a wrong key or corrupt data, so null is returned.
        if (length < 0 || length > (n - 1) << 2) {
            return null;
        }
        byte[] plain = new byte[n << 2];
        unpackIntsToBytes(v, n, plain);
        // Trims padding: with n = 4 and length 10, the first 10 of 16 bytes are kept.
        return Arrays.copyOf(plain, length);
    }

    /**
     * The default session key's bytes, used until the server opens a keyed session: the project's
     * own.
     */
    public static byte[] defaultKeyBytes() {
        // Builds a fresh array on each call from a fixed string's UTF-8 bytes, so callers may
        // change the result.
        return "turingsmi-default-session-key".getBytes(UTF_8);
    }
}
