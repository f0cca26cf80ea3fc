/*
 * Reads and writes the persistent id in private shared preferences, and builds the request that
 * asks the server for one. A null context is tolerated: reading then yields an empty string and
 * saving does nothing.
 */
package com.tencent.turing;

import android.content.Context;

/**
 * Keeps the persistent id the server hands out for this device (cmd 153).
 */
public class SessionStore {
    public static final int CMD_ID = 0x99;
    private static final String PREFS = "turing_shark";
    private static final String KEY_ID = "persistent_id";

    public static String readSessionId(Context context) {
        return context == null ? "" : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }

    public static void saveSessionId(Context context, String sessionId) {
        if (context != null) {
            // commit writes synchronously, so the id is already stored when this method returns.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ID, sessionId).commit();
        }
    }

    public static Request buildSessionRequest(Context context, Config config) {
        // The short cmd is 153 and the long cmd 10153, the same form ResponseItem.cmd uses. The
        // body is the config's identity, or null when there is no config.
        return new Request.Builder(CMD_ID, 10000 + CMD_ID, 1)
                .withBody(config != null ? config.getIdentity() : null)
                .withHeader(new SessionIdResponse())
                .build();
    }
}
