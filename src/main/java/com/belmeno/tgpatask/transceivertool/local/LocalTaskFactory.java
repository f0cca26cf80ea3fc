/*
 * Entry point for a local task given as raw JSON. start2Execute parses it into a LocalTaskParam,
 * picks the general or monitor executor by taskType and runs it with a fresh uuid. Only failures
 * are sent straight back to the game through the callback; a successful dispatch leaves later
 * results to the executors and tasks. Any Throwable during execution becomes FAILED, so a
 * LocalTaskResult always exists.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Log;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

import org.json.JSONObject;

public class LocalTaskFactory {
    public LocalTaskFactory() {
    }

    public static void start2Execute(String rawData, VmpCallback callback) {
        LocalTaskParam localParam = new LocalTaskParam();
        // When parsing fails, localParam may be only partly filled, yet its cmd and type are still
        // put in the reply to the game.
        boolean parseRes = localParam.parseJson(rawData);
        LocalTaskResult taskResult = null;
        if (parseRes) {
            taskResult = executeTypeTask(localParam, callback);
            // A success here only means the task was dispatched; it then answers through the
            // callback on its own.
            if (taskResult.errorCode != ErrorCode.SUCCESS) {
                reportTaskExecuteResult2Game(taskResult, localParam, rawData, callback);
            }
        } else {
            taskResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID, "parse local task data to json error!");
            reportTaskExecuteResult2Game(taskResult, localParam, rawData, callback);
        }

    }

    private static LocalTaskResult executeTypeTask(LocalTaskParam localParam, VmpCallback callback){
        LocalTaskResult taskResult = null;
        try {
            // A fresh uuid is made per call. LocalDns uses it as the first label of the probed host
            // name.
            String uuid = CosSigUtil.getUUID();
            if(localParam.taskType == LocalTaskType.TASK){
                LocalTaskGeneralExecutor generalExecutor = new LocalTaskGeneralExecutor(localParam, uuid, callback);
                taskResult = generalExecutor.executeTask();
            }else if(localParam.taskType == LocalTaskType.MONITOR){
                LocalTaskMonitorExecutor monitorExecutor = new LocalTaskMonitorExecutor(localParam, uuid, callback);
                taskResult = monitorExecutor.executeTask();
            }else{
                // Any taskType other than TASK and MONITOR ends here. A null taskType would throw
                // on getType and be caught below as FAILED.
                taskResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID, "check local task data type error! type: " + localParam.taskType.getType());
            }
        } catch (Throwable e) {
            LogUtil.i("TGPATask", "call localTask exception");
            taskResult = new LocalTaskResult(ErrorCode.FAILED, "call localTask exception");
            e.printStackTrace();
        }
        return taskResult;
    }

    //给游戏返回执行结果
    private static void reportTaskExecuteResult2Game(LocalTaskResult taskResult, LocalTaskParam localParam, String rawData, VmpCallback callback){
        try {
            LogUtil.i("TGPATask", String.format(Locale.ENGLISH, "call localTask done, errorCode=%d, %s", taskResult.errorCode.getKey(), taskResult.errorDesc));
            JSONObject detailData = new JSONObject();
            // code, cmd and type hold the enum objects themselves, not their numeric or string
            // keys.
            detailData.put("code", taskResult.errorCode);
            detailData.put("msg", taskResult.errorDesc);
            detailData.put("param", rawData);
            detailData.put("cmd", localParam.taskCMD);
            detailData.put("type", localParam.taskType);
            detailData.put("data", new JSONObject());

            JSONObject jsonData = new JSONObject();
            // The details go in as one serialized string, not as a nested object as in LocalDns.
            jsonData.put("localTaskApi", detailData.toString());
            callback.notifySystemInfo(jsonData.toString());

        } catch (Throwable e) {
            Log.e("TGPATask", "make report data for game exception!");
            e.printStackTrace();
        }
    }
}
