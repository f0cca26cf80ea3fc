package com.tencent.turingfd.sdk.game;

import android.content.Context;

/**
 * Stand-in, not part of the product: the device-fingerprint SDK's init builder (see aa). The info
 * provider and timeout are taken and not needed by the stand-in.
 */
public class ba {
    private final Context context;
    private final Runnable callback;

    private ba(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;
    }

    public static ba a(Context context, Runnable callback) {
        return new ba(context, callback);
    }

    public ba a(Object infoProvider) {
        return this;
    }

    public ba i(int timeoutMillis) {
        return this;
    }

    public aa build() {
        return new aa(context, callback);
    }
}
