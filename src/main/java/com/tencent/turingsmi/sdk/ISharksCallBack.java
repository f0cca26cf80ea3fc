package com.tencent.turingsmi.sdk;

import com.tencent.turing.ResponseBase;

public interface ISharksCallBack {
    /**
     * @param signal        0 when the server answered
     * @param kSmessageBase the command the server's answer is for
     * @param errorCode     0, or the protocol's or the transport's error code
     * @param errorType     0 none, 1 transport, 2 protocol
     * @param baseResponse  the answer, or null
     */
    void onFinish(int signal, int kSmessageBase, int errorCode, int errorType, ResponseBase baseResponse);
}
