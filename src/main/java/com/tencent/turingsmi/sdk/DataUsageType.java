/*
 * Three usage kinds; train is the default both in UploadConfig and in SharkClient's identity.
 */
package com.tencent.turingsmi.sdk;

public enum DataUsageType {
    DATA_USAGE_TYPE_TRAIN,
    DATA_USAGE_TYPE_IDENTIFY,
    DATA_USAGE_TYPE_IDENTIFY_TRAIN
}
