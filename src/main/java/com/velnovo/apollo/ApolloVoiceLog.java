/*
 * A static helper that writes each message at info level under the fixed ApolloVoice tag.
 */
package com.velnovo.apollo;

import android.util.Log;

/**
 * The voice library's log front, as FastHostnameVerifier calls it.
 */
public class ApolloVoiceLog {

    private static final String TAG = "ApolloVoice";

    public static void LogI(String msg) {
        Log.i(TAG, msg);
    }
}
