/*
 * Has the same request signature as SharkClient.request, request before reply, plus a sink for
 * upload outcomes.
 */
package com.tencent.turingsmi.sdk;

import com.tencent.turing.ResponseBase;

/**
 * Sends one request to the SDK's server and takes the result of an upload.
 */
public interface ISharkLoader {
    void request(int cmd, int transportId, ResponseBase request, ResponseBase reply, ISharksCallBack callBack);

    void onUploadResult(UploadResult uploadResult);
}
