/*
 * Single or multiple gestures; UploadConfig defaults to single.
 */
package com.tencent.turingsmi.sdk;

public enum GestureType {
    GESTURETYPE_SINGLE,
    GESTURETYPE_MULTI
}
