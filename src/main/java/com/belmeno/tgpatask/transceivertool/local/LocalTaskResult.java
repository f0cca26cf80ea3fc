/*
 * Pairs an ErrorCode with a text description; both fields are public and can be changed after the
 * constructor sets them.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

/**
 * 本地任务的调用结果: whether the task could be started, and why not.
 */
public class LocalTaskResult {
    public ErrorCode errorCode;
    public String errorDesc;

    public LocalTaskResult(ErrorCode errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
