/*
 * Wraps the RequestClient singleton. init configures it with an identity that getIdentity builds
 * afresh on each call; send and request then forward to the async and sync calls, and finish turns
 * the resulting Response into onFinish arguments. init must run first, because client is null
 * until then.
 */
package com.tencent.turing;

import android.util.Log;

import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.ISharksCallBack;

/**
 * The SDK's side of RequestClient: send waits for nothing, request waits for the answer on the
 * calling thread. Both hand the outcome to the ISharksCallBack.
 */
public class SharkClient {
    /**
     * The release server; any other number selects the test server.
     */
    public static final int SERVER_RELEASE = 1;
    private static final long REQUEST_TIMEOUT = 60000L;
    private RequestClient client;

    public void init(final ModuleContext moduleContext, int server) {
        client = RequestClient.getInstance();
        // server != SERVER_RELEASE becomes the boolean third argument, so 1 gives false and every
        // other value gives true.
        client.init(moduleContext.getContext(), new Config() {
            @Override
            public ResponseBase getIdentity() {
                // A new MasterData is filled on every call, so each request carries the module's
                // current info.
                MasterData identity = new MasterData();
                RequestHelper.fillRequestInfo(moduleContext, identity, DataUsageType.DATA_USAGE_TYPE_TRAIN);
                return identity;
            }
        }, server != SERVER_RELEASE);
    }

    public void send(int cmd, int transportId, ResponseBase request, ResponseBase reply, final ISharksCallBack callBack) {
        client.requestAsync(cmd, transportId, reply, request, new ResultListener() {
            @Override
            public void onResult(Response response) {
                finish(response, callBack);
            }
        });
    }

    public void request(int cmd, int transportId, ResponseBase request, ResponseBase reply, ISharksCallBack callBack) {
        finish(client.requestSync(cmd, transportId, reply, request, REQUEST_TIMEOUT), callBack);
    }

    private static void finish(Response response, ISharksCallBack callBack) {
        int code = response.getCode();
        if (response.getException() != null) {
            // Logged whether or not there is a callback; the exception does not change the code
            // that is passed on.
            Log.w("TuringShark", response.getException());
        }
        if (callBack != null) {
            ResponseItem item = response.getItem();
            // Example: code 0 gives retCode 0 and errorType 0; a code of -1000 or lower gives type
            // 1; any other nonzero code, such as -5 or 7, gives type 2. Every nonzero code gives
            // retCode -1.
            int errorType = code == 0 ? 0 : code <= -1000 ? 1 : 2;
            callBack.onFinish(code == 0 ? 0 : -1, item != null ? item.cmd : 0, code, errorType, response.getResponse());
        }
    }
}
