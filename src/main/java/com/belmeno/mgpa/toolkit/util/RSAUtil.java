/*
 * Encrypts a short string with an RSA public key; both the key and the result are Base64 text.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

    /**
     * Encrypts with a Base64 X.509 public key (RSA/ECB/PKCS1Padding); the result is Base64
     * (NO_WRAP). A key that does not decode throws.
     */
    public static String encrypt(String data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // With PKCS#1 v1.5 padding, one block holds at most the key size in bytes minus 11, for
        // example 245 bytes for a 2048-bit key. Longer UTF-8 input makes doFinal throw, and the
        // exception reaches the caller.
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
