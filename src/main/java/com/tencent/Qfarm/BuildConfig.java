package com.tencent.Qfarm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
