/*
 * Maps a gesture type to the server command for it: multi gestures get CMD_MULTI, and every other
 * type, null included, gets CMD_SINGLE.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.GestureType;

/**
 * The server's command for each gesture type, and its long form that the answer carries.
 */
public class GestureCodes {
    public static final int CMD_SINGLE = 3101;
    public static final int CMD_MULTI = 3102;

    public static int getGestureCode(GestureType type) {
        return type == GestureType.GESTURETYPE_MULTI ? CMD_MULTI : CMD_SINGLE;
    }

    public static int getLongGestureCode(GestureType type) {
        // Adds 10000 to the short code, so multi gives 13102 and single gives 13101.
        return 10000 + getGestureCode(type);
    }
}
