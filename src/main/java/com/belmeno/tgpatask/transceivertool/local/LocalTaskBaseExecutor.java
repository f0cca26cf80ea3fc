/*
 * Holds the parsed task, its uuid and the callback for one local task, and sends the synchronous
 * invoke outcome to the cloud. Subclasses override executeTask and call
 * reportTaskExecuteResult2Cloud after dispatching a task.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public class LocalTaskBaseExecutor {
    protected String mUuid = "";
    protected LocalTaskParam mLocalParam = null;
    protected VmpCallback mVmpCallback = null;

    public LocalTaskBaseExecutor(LocalTaskParam localParam, String taskUuid, VmpCallback vmpCallback){
        mLocalParam = localParam;
        mUuid = taskUuid;
        mVmpCallback = vmpCallback;
    }

    /**
     * Fallback for a subclass that does not override it: nothing runs and success is returned.
     */
    public LocalTaskResult executeTask(){
        return new LocalTaskResult(ErrorCode.SUCCESS, "execute success!");
    }

    /**
     * Only invokeCode is filled; the execute fields stay empty, because a started task such as
     * LocalDns reports those itself with an empty invokeCode. mLocalParam must be non-null here.
     */
    public void reportTaskExecuteResult2Cloud(LocalTaskResult taskResult){
        LogUtil.i("TGPATask", String.format(Locale.ENGLISH, "call localTask done, errorCode=%d, %s",
                taskResult.errorCode.getKey(), taskResult.errorDesc));
        HashMap<String, String> data = new HashMap<>();
        data.put("type", mLocalParam.type);
        data.put("cmd", mLocalParam.cmd);
        data.put("name", mLocalParam.name);
        data.put("action", mLocalParam.action);
        // "param" takes the raw data string held in the param object.
        data.put("param", mLocalParam.data);
        data.put("taskUuid", mUuid);
        data.put("invokeCode", taskResult.errorCode.getKeyStr());
        data.put("executeCode", "");
        data.put("executeTime", "");
        data.put("executeResult", "");
        ReportBase.report("localTaskApi", data);
    }
}
