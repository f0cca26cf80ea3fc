package com.tencent.midas.api;

import android.app.Activity;
import android.util.Log;

import com.tencent.midas.api.request.APMidasBaseRequest;

/**
 * Stand-in, not part of the product: the Midas pay SDK is outside this build. No pay screen is
 * shown and nothing is paid: a pay launched without the login's openId and openKey asks for a
 * login, every other pay answers cancelled (unpaid) through the callback it was launched with.
 * What reached it (environment, init request, last launched request) is logged and kept.
 */
public class APMidasPayAPI {
    private static final String TAG = "APMidasPayAPI";
    /** Result codes of the stand-in: the pay was cancelled, and the payment and goods states of an unpaid pay. */
    static final int RESULT_CANCELLED = 2;
    static final int STATE_NONE = -1;

    private static String env = "";
    private static APMidasBaseRequest initRequest;
    private static APMidasBaseRequest lastLaunched;

    public static void setEnv(String newEnv) {
        env = newEnv;
        Log.i(TAG, "setEnv " + newEnv);
    }

    public static void setLogEnable(boolean enable) {
    }

    public static void init(Activity activity, APMidasBaseRequest request) {
        initRequest = request;
        Log.i(TAG, "init offerId " + request.offerId + " openId " + request.openId + " pf " + request.pf);
    }

    public static void launchPay(Activity activity, APMidasBaseRequest request, IAPMidasPayCallBack callBack) {
        lastLaunched = request;
        Log.i(TAG, "launchPay " + request.getClass().getSimpleName() + " in " + env + ": offerId " + request.offerId
                + " openId " + request.openId + " saveValue " + request.saveValue + " pf " + request.pf);
        if (request.openId.isEmpty() || request.openKey.isEmpty()) {
            callBack.MidasPayNeedLogin();
            return;
        }
        APMidasResponse response = new APMidasResponse();
        response.resultCode = RESULT_CANCELLED;
        response.resultMsg = "cancelled";
        response.payChannel = STATE_NONE;
        response.payState = STATE_NONE;
        response.provideState = STATE_NONE;
        callBack.MidasPayCallBack(response);
    }

    /** Stand-in only: the environment last set. */
    public static String env() {
        return env;
    }

    /** Stand-in only: the request given to init. */
    public static APMidasBaseRequest initRequest() {
        return initRequest;
    }

    /** Stand-in only: the request of the last launchPay. */
    public static APMidasBaseRequest lastLaunched() {
        return lastLaunched;
    }
}
