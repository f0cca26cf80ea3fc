package com.pay.api;

import android.util.Log;

/**
 * Stand-in, not part of the product: the older Midas pay API (com.pay.api) is outside this build. No pay screen is
 * shown: a goods pay without the login's user id and key asks the delegate for a login, every
 * other one answers it cancelled (unpaid), unless a test's own call to payNext made that one pay
 * answer paid.
 */
public class APPayGameService {
    private static final String TAG = "APPayGameService";
    private static final int RESULT_OK = 0;
    private static final int RESULT_CANCELLED = 2;
    private static final int STATE_DONE = 0;
    private static final int STATE_NONE = -1;

    private static IAPPayGameServiceCallBack delegate;
    private static APPayResponseInfo paidNext;

    public static void SetDelegate(IAPPayGameServiceCallBack callBack) {
        delegate = callBack;
    }

    public static void LaunchSaveGoodsView(String userId, String userKey, String sessionId, String sessionType,
            String zoneId, String pf, String pfKey, String tokenUrl, int resId) {
        Log.i(TAG, "LaunchSaveGoodsView userId " + userId + " zoneId " + zoneId + " pf " + pf + " tokenUrl " + tokenUrl);
        if (userId.isEmpty() || userKey.isEmpty()) {
            delegate.PayGameNeedLogin();
            return;
        }
        APPayResponseInfo info = paidNext;
        paidNext = null;
        if (info == null) {
            info = new APPayResponseInfo();
            info.resultCode = RESULT_CANCELLED;
            info.resultMsg = "cancelled";
            info.payChannel = STATE_NONE;
            info.payState = STATE_NONE;
            info.provideState = STATE_NONE;
        }
        info.extendInfo = tokenUrl;
        delegate.PayGameServiceCallBack(info);
    }

    /**
     * Stand-in only, for a test's own call: the next goods pay answers paid, saveNum bought through
     * payChannel, paid and provided.
     */
    public static void payNext(int saveNum, int payChannel) {
        APPayResponseInfo info = new APPayResponseInfo();
        info.resultCode = RESULT_OK;
        info.resultMsg = "paid";
        info.realSaveNum = saveNum;
        info.payChannel = payChannel;
        info.payState = STATE_DONE;
        info.provideState = STATE_DONE;
        paidNext = info;
    }
}
