/*
 * Two callbacks: the value onDataCallBack returns decides whether to upload, and onUploadResult
 * later reports the outcome as an UploadResult.
 */
package com.tencent.turingsmi.sdk;

/**
 * Handed to start: hears about each finished sample and about the upload that followed it.
 */
public interface IDataCallBack {
    /**
     * @param canUpload whether the sample is usable
     * @return true to upload a usable sample now; false keeps it on the device
     */
    boolean onDataCallBack(boolean canUpload);

    void onUploadResult(UploadResult uploadResult);
}
