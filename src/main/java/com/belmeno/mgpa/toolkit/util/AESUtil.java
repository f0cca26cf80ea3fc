/*
 * String encryption helpers. getRandom makes a key of letters and digits, and encryptToBase64 and
 * decryptFromBase64 both build their Cipher through cipher(), so text encrypted with a key
 * decrypts only with that same key. Both directions catch every failure, log it and return null,
 * so callers must check for null rather than catch exceptions.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key's UTF-8 bytes as the AES key (32 characters: AES-256) and its
 * first 16 bytes as the IV; the cipher text travels as Base64 (NO_WRAP).
 */
public class AESUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** A random key of length letters and digits. */
    public static String getRandom(int length) {
        // Each position draws one of the 62 characters in CHARS with equal chance; a length of 0
        // gives an empty string.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String encryptToBase64(String data, String key) {
        try {
            // A null data argument throws inside the try, so it also ends up as null, like any
            // cipher error.
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.error("aes encrypt failed: %s", e.getMessage());
            return null;
        }
    }

    public static String decryptFromBase64(String data, String key) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.error("aes decrypt failed: %s", e.getMessage());
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // AES init accepts only 16, 24 or 32 key bytes, so a key of any other UTF-8 length, such
        // as a 20-character ASCII key, makes init throw. Both callers turn that into null.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return cipher;
    }
}
