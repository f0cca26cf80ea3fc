/*
 * Every operation takes a builder rather than a built config, and start also takes the data
 * callback.
 */
package com.tencent.turingsmi.sdk;

/**
 * The touch-sampling SDK as its caller sees it.
 */
public interface ITuringSMI {
    boolean start(StartConfig.Builder builder, IDataCallBack callBack);

    boolean stop(StopConfig.Builder builder);

    boolean upload(UploadConfig.Builder builder);

    void clearCache();
}
