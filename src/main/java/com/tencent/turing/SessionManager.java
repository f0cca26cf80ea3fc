/*
 * Keeps session state for a key exchange. buildRequest creates a new 16-character random key,
 * encrypts it with an embedded RSA public key, and wraps the result in a request. applySession
 * records the session id and validity that the server returns. isExpired tells callers when to
 * renew the session. getKeyOrDefault returns the random key while a session id is set and the
 * default key otherwise.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class SessionManager {
    

    public String sessionId = "";

    public String randomKey = "";

    public long updateTime = 0L;

    public long validityMillis = 0L;

    /**
     * Returned by getKeyOrDefault while sessionId is empty.
     */
    public String defaultKey = new String(CodecUtil.defaultKeyBytes());
    
    public void applySession(SessionInfo sessionInfo) {
        updateTime = System.currentTimeMillis();
        // Example: an interval of 600 seconds gives 600 * 1000 / 2 = 300000 ms of validity.
        validityMillis = sessionInfo.intervalSeconds * 1000 / 2; //提前两倍的间隔
        sessionId = sessionInfo.sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Request buildRequest() {

        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();

        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Picks 16 characters uniformly from the 62-character alphabet using SecureRandom.
        for (int i = 0; i < 16; ++i) {
            int pos = random.nextInt(alphabet.length());
            builder.append(alphabet.charAt(pos));
        }

        // 会话密钥
        randomKey = builder.toString();
        byte[] data = null;
        String text = randomKey;
        if (!TextUtils.isEmpty(text)) {
            try {
                byte[] publicKey = Base64Util.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDb49jFnNqMDLdl87UtY5jOMqqdMuvQg65Zuva3Qm1tORQGBuM04u7fqygA64XbOx9e/KPNkDNDmqS8SlsAPL1fV2lqM/phgV0NY62TJqSR+PLngwJd2rhYR8wQ1N0JE+R59a5c08EGsd6axStjHsVu2+evCf/SWU9Y/oQpEtOjGwIDAQAB", 0);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
                PublicKey rsaPublicKey = keyFactory.generatePublic(keySpec);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // On any failure, data stays null and the request is still built with a null body.
                cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
                // The key is alphanumeric, so its bytes match in any ASCII-compatible default
                // charset.
                data = cipher.doFinal(text.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RequestBody body = new RequestBody();
        body.data = data;

        return new Request.Builder(0x98, 10152, 1)
                .withBody(body)
                .withHeader(new SessionInfo())
                .build();

    }

    public String getKeyOrDefault(){
        // An empty sessionId, as at start, selects defaultKey; any other value selects randomKey.
        return TextUtils.isEmpty(sessionId)?defaultKey:randomKey;
    }


    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Expired if no session was ever applied or if the elapsed time reaches the validity; abs
        // also treats a clock moved backwards by the same amount as elapsed. Example: a session
        // applied at t with 300000 ms of validity is expired from t + 300000.
        return updateTime == 0L || Math.abs(now - updateTime) >= validityMillis;
    }
}
