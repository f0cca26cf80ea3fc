/*
 * A single callback for a finished request; SharkClient.finish maps a Response onto its five
 * arguments, passing the parsed reply as baseResponse.
 */
package com.tencent.turingsmi.sdk;

import com.tencent.turing.ResponseBase;

public interface ISharksCallBack {
    /**
     * @param retCode      0 when the server answered
     * @param replyCmd     the command the server's answer is for
     * @param errorCode    0, or the protocol's or the transport's error code
     * @param errorType    0 none, 1 transport, 2 protocol
     * @param baseResponse the answer, or null
     */
    void onFinish(int retCode, int replyCmd, int errorCode, int errorType, ResponseBase baseResponse);
}
