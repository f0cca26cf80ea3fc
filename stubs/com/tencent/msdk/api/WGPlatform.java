package com.tencent.msdk.api;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in, not part of the product: the MSDK login SDK is outside this build. Nobody logs in
 * here: the login record is empty (flag NO_RECORD) unless the system property msdk.login gives
 * one, as key=value pairs split by ';': platform (WeGame's ids), open_id, pf, pf_key, flag (0
 * unless given) and tokenN (a token of type N), e.g.
 * "platform=2;open_id=ID;pf=PF;pf_key=KEY;token2=PAYTOKEN". Callbacks handed to it (the WeChat
 * entry's intents) are logged and the last is kept.
 */
public class WGPlatform {
    public static final String LOGIN_RECORD = "msdk.login";
    /** The flag of an empty record: nobody is logged in. */
    public static final int NO_RECORD = -1;

    private static Intent lastCallback;

    public static void WGGetLoginRecord(LoginRet ret) {
        String record = System.getProperty(LOGIN_RECORD, "");
        ret.flag = record.isEmpty() ? NO_RECORD : 0;
        for (String pair : record.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (key.equals("platform")) {
                ret.platform = Integer.parseInt(value);
            } else if (key.equals("flag")) {
                ret.flag = Integer.parseInt(value);
            } else if (key.equals("open_id")) {
                ret.open_id = value;
            } else if (key.equals("pf")) {
                ret.pf = value;
            } else if (key.equals("pf_key")) {
                ret.pf_key = value;
            } else if (key.startsWith("token")) {
                TokenRet token = new TokenRet();
                token.type = Integer.parseInt(key.substring(5));
                token.value = value;
                ret.token.add(token);
            }
        }
    }

    public static void handleCallback(Intent intent) {
        Log.i("WGPlatform", "handleCallback " + intent);
        lastCallback = intent;
    }

    /** Stand-in only: the last intent handed to handleCallback. */
    public static Intent lastCallback() {
        return lastCallback;
    }
}
