package com.tencent.turingfd.sdk.game;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in, not part of the product: the device-fingerprint SDK (com.tencent.turingfd.sdk.game)
 * is outside this build. This plain stand-in makes a device id from what the device tells it
 * (android id, hardware fingerprint, package) once init has run, and hands it out with g.
 */
public class aa {
    private static volatile String sId;
    private final Context context;
    private final Runnable callback;

    aa(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Works out the device id, then tells the callback. */
    public void init() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "|" + Build.FINGERPRINT + "|" + context.getPackageName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            sId = String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            sId = null;
        }
        if (callback != null) {
            callback.run();
        }
    }

    /** The id, or error code -1 before init has made one. */
    public static A g(Context context) {
        String id = sId;
        return id == null ? new A(-1, null) : new A(0, id);
    }
}
