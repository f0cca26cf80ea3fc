/*
 * Receives the outcome of one PreDownloadRequester request; the requester calls onFailure when the
 * request fails and onResponse otherwise.
 */
package com.belmeno.mgpa.predownload;

/**
 * The answer of a PreDownloadRequester request: the job server's JSON, or the failure.
 */
public interface RequestCallback {
    /** The server's answer; the returned code is the caller's own. */
    int onResponse(String desc);

    void onFailure(Exception e);
}
