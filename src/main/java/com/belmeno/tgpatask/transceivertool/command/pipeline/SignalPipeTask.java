/*
 * Runs one remote "signal pipe" command. Three gates come first: a feature switch, an allowed-type
 * list and a minimum OS level. Then the "signal" value from the message map either toggles the
 * SDK's file-backed verbose logging or is passed as JSON to a callback the game registered with
 * TransceiverManager. Outcomes go into the inherited result map, which the constructor fills with
 * every reported key so later steps only overwrite values. checkParamValid checks the same data
 * map that executeTask reads, and executeTask sets status, errorCode and timing for each branch.
 */
package com.belmeno.tgpatask.transceivertool.command.pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {

    /**
     * msg is copied into a new data map, so later puts such as the sensitiveInfo default leave the
     * caller's map alone; a null msg makes putAll throw. Every result key is set here so it exists
     * even when executeTask returns early.
     */
    public SignalPipeTask(String name, long taskID, String type, Map<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        data.putAll(msg);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");

        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {

        //起始时间戳
        long executeTaskStart = System.currentTimeMillis();

        LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));

        //添加灰度开关控制函数
        if (!TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            // This check sits outside the try, so returning here skips the finally block:
            // event_code and event_total_time stay as the empty strings set by the constructor.
            LogUtil.d("TGPATask_Task", "[SignalPipeTask.executeTask] failed,callback func is closed");
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }

        try {


            // The task type must be in the control config's release list. Failing uses the same
            // config-closed code as the switch above, but because this is inside the try, the
            // finally block still records event_code and the total time.
            if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)){
                LogUtil.e("TGPATask_Task",String.format("forbidden task type %s",name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }



            //检测OS版本
            if (!checkOSVerion()) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckOSVerion fail", taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            String signalCtx = data.get("signal");
            // A missing "signal" value fails the task with ERROR_AUTH_DECRYPT; checkParamValid
            // also rejects this case.
            if (signalCtx == null) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckContext fail", taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }

            // The signal is matched case-insensitively against two fixed strings that the SDK
            // handles itself and never passes to the game callback. signal_time covers only the
            // handler call, e.g. start 5000 and end 5012 give "12".
            if (signalCtx.compareToIgnoreCase("D00QPGxYAdSXy67zRwv") == 0) {
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute begin ", taskID, signalCtx));
                long callbackStart = System.currentTimeMillis();
                int callbackExecuteRes = openSDKLogMode();
                long callbackEnd = System.currentTimeMillis();
                result.put("signal_time", String.valueOf(callbackEnd - callbackStart));
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute end ", taskID, signalCtx));

                result.put("signal_result", String.valueOf(callbackExecuteRes));
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (signalCtx.compareToIgnoreCase("D99QmaNDQhsfTUJMkWj") == 0) {
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute begin ", taskID, signalCtx));
                long callbackStart = System.currentTimeMillis();
                int callbackExecuteRes = closeSDKLogMode();
                long callbackEnd = System.currentTimeMillis();
                result.put("signal_time", String.valueOf(callbackEnd - callbackStart));
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute end ", taskID, signalCtx));

                result.put("signal_result", String.valueOf(callbackExecuteRes));
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (TransceiverManager.getInstance().signalPipeCallback == null) {
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d Fail:game callback unregisted ", taskID));
                result.put("signal_time", "0");
                result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
            } else {
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute begin ", taskID, signalCtx));
                long callbackStart = System.currentTimeMillis();
                // The signal is wrapped as {"signalpipe": signal}; JSONObject escapes quotes and
                // backslashes, so the callback always receives well-formed JSON.
                JSONObject jsonData = new JSONObject();
                jsonData.put("signalpipe", signalCtx);
                int callbackExecuteRes = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonData.toString());
                errorCode = ErrorCode.SUCCESS.getKey();
                long callbackEnd = System.currentTimeMillis();
                result.put("signal_time", String.valueOf(callbackEnd - callbackStart));
                LogUtil.i("TGPATask_Task",
                        String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute end ", taskID, signalCtx));

                result.put("signal_result", String.valueOf(callbackExecuteRes));
                errorCode = ErrorCode.SUCCESS.getKey();
            }
            // Runs for every branch that did not throw and copies the network fields from
            // TransceiverManager as they are.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name", signalCtx);
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // Any exception, including one from the game callback or JSONObject.put, marks the
            // task FAILED with the unknown-error code; result fields written before the throw are
            // kept.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Fail:%s ", taskID, e.toString()));
        } finally {
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));

            // errorCode is whatever the last branch set. Total time spans the checks, the handler
            // and logging, e.g. start 1000 and end 1250 record "250".
            result.put("event_code", String.valueOf(errorCode));
            //结束时间戳
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }

    /**
     * 参数校验代码
     **/
    @Override
    public boolean checkParamValid() {
        // Checks run in order and the first failing one decides. The signal must be 1 to 2048
        // characters inclusive, so "" and 2049 characters are rejected while 2048 passes. A
        // missing or null sensitiveInfo is filled with "" without failing, but only once all
        // earlier checks have passed.
        boolean flag = true;
        if (data == null) {
            flag = false;
        } else if (!data.containsKey("type")) {
            flag = false;
        } else if (!data.containsKey("signal")
                || data.get("signal") == null
                || data.get("signal").length() < 1
                || data.get("signal").length() > 2048) {
            flag = false;
        } else if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        return flag;


    }

    private boolean checkOSVerion() {
        boolean supported = false;

        // Equal to the minimum counts as supported.
        if (Build.VERSION.SDK_INT >= ConfigConsts.MIN_OSVERSON) {
            supported = true;
        }

        return supported;
    }

    private int openSDKLogMode()
    {
        Context context = TransceiverManager.getInstance().getAppContext();
        // Without an app context the external files directory cannot be found, so the method
        // returns ERROR_DATA_INIT_INVALID before touching any file.
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try
        {
            String appExFilesDir = FileUtil.getExFileDir(context);
            // The path is <external files dir>/ENQSDK/vmpdebug.log, and the directory is created
            // before the file. closeSDKLogMode builds the same path, so any change here must be
            // made there too.
            String logFilePath = String.format("%s/ENQSDK/%s", appExFilesDir, "vmpdebug.log");
            FileUtil.createDirs(String.format("%s/ENQSDK/", appExFilesDir));

            FileUtil.createFile(logFilePath);

            // The log level becomes verbose only when LogUtil accepts the file; if it does not,
            // the method still returns SUCCESS.
            if (LogUtil.checkDebugLogFile(logFilePath)){
                LogUtil.d("TGPATask_Task", "found log file. logfile path: " + logFilePath);
                LogUtil.setLevel(Log.VERBOSE);
            }
        }
        catch (Exception e)
        {
            LogUtil.e("TGPATask_Task", e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        LogUtil.i("TGPATask_Task", "开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * Reverses openSDKLogMode by removing the marker file and resetting LogUtil's log modes,
     * returning ERROR_SYSTEM_IO if anything throws.
     */
    private int closeSDKLogMode()
    {

        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try
        {
            String appExFilesDir = FileUtil.getExFileDir(context);
            String logFilePath = String.format("%s/ENQSDK/%s", appExFilesDir, "vmpdebug.log");

            File file = new File(logFilePath);
            // The result of delete is only logged at verbose level, so a failed delete does not
            // change the return value; closeAllLogMode runs whether or not the file existed.
            if (file.exists()){
                LogUtil.v("TGPATask_Task", String.valueOf(file.delete()));
            }
            LogUtil.closeAllLogMode();
            Log.i("TGPATask_Task", "关闭SDK日志模式成功");
        }
        catch (Exception e)
        {
            LogUtil.e("TGPATask_Task", e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }
}
