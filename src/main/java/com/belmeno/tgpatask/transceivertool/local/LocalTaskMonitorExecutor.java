/*
 * Starts or stops a long-running UDP or ping monitor through shared singletons. The monitor flag
 * must be on and the command's string must be in the monitor function list; otherwise
 * ERROR_CONFIG_FUNC_CLOSE is returned without a cloud report. After dispatch the code is wrapped
 * in a LocalTaskResult, and its invoke code is reported to the cloud.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

public class LocalTaskMonitorExecutor extends LocalTaskBaseExecutor{
    public LocalTaskMonitorExecutor(LocalTaskParam localParam, String taskUuid, VmpCallback vmpCallback){
        super(localParam, taskUuid, vmpCallback);
    }

    public LocalTaskResult executeTask(){
        LocalTaskResult taskResult = null;
        boolean isLocalMonitorAvailable = TransceiverManager.getInstance().getControlConfig().getLocalMonitorAvailable();
        if(!isLocalMonitorAvailable){
            LogUtil.i("TGPATask", "localMonitorApi 功能未打开");
            taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config func is closed");
        }else{
            LocalTaskCMD taskCMD = mLocalParam.taskCMD;
            if(!TransceiverManager.getInstance().getControlConfig().getLocalMonitorFuncList().contains(taskCMD.getCMD())){
                LogUtil.i("TGPATask", String.format("localMonitorApi %s 功能未打开", taskCMD.getCMD()));
                taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config is ok, but this func is closed");
            }else{
                // The start and invalid-action branches overwrite this. The stop branches return
                // nothing, so 0 stays as their code.
                int invokeCode = 0;
                switch (taskCMD){
                    case UDP:{
                        String action = mLocalParam.action;
                        // Matched case-insensitively. A null action throws, and the factory turns
                        // that into FAILED.
                        if(action.compareToIgnoreCase("start") == 0){
                            invokeCode = UdpMonitor.getInstance().start(mLocalParam, mVmpCallback);
                        }else if(action.compareToIgnoreCase("stop") == 0){
                            // stop takes no arguments, so it acts on the shared UDP monitor
                            // whatever this task's params say.
                            UdpMonitor.getInstance().stop();
                        }else{
                            invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }
                    }
                    break;

                    // ICMP and PING both land here, though the string "ping" always parses to
                    // ICMP.
                    case ICMP:
                    case PING:{
                        String action = mLocalParam.action;
                        if(action.compareToIgnoreCase("start") == 0){
                            invokeCode = NetLatencyMonitor.getInstance().start(mLocalParam, mVmpCallback);
                        }else if(action.compareToIgnoreCase("stop") == 0){
                            NetLatencyMonitor.getInstance().stop();
                        }else{
                            invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }
                    }
                    break;

                    // Reached by any other enabled command, such as DNS if "dns" is in the monitor
                    // list.
                    default:
                        invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }

                ErrorCode errorCode = ErrorCode.getByCode(invokeCode);
                taskResult = new LocalTaskResult(errorCode, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
                reportTaskExecuteResult2Cloud(taskResult);
            }

        }

        return taskResult;
    }
}
