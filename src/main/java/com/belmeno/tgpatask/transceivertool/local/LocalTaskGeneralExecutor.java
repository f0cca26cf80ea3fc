/*
 * Runs a one-shot local task. Tapd commands are gated by a single control-config flag and are not
 * reported to the cloud here. Every other command needs both the local-task flag and its cmd
 * string in the enabled function list, and its invoke code is then reported to the cloud. Each
 * task class returns an int code synchronously, which becomes an ErrorCode and a LocalTaskResult
 * for the factory.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.Locale;

public class LocalTaskGeneralExecutor extends LocalTaskBaseExecutor{
    public LocalTaskGeneralExecutor(LocalTaskParam localParam, String taskUuid, VmpCallback vmpCallback){
        super(localParam, taskUuid, vmpCallback);
    }

    public LocalTaskResult executeTask(){
        LocalTaskCMD taskCMD = mLocalParam.taskCMD;
        LocalTaskResult taskResult = null;
        // Identity checks on the enum constants split the three Tapd commands from the rest.
        if(taskCMD == LocalTaskCMD.TAPD
                || taskCMD == LocalTaskCMD.TAPDOPTION
                || taskCMD == LocalTaskCMD.TAPDTEMP){
            taskResult = executeTapdTask(taskCMD);
        }else{
            taskResult = executeLocalTask(taskCMD);
        }

        return taskResult;
    }

    public LocalTaskResult executeTapdTask(LocalTaskCMD taskCMD){
        LocalTaskResult taskResult = null;
        // Only the Tapd flag is checked; the function list is not consulted for these commands.
        if(!TransceiverManager.getInstance().getControlConfig().getLocalTapdAvailable()){
            taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "localTapdApi config func is closed!");
        }else {
            // Starts as FAILED, but every case of the switch below overwrites it.
            int invokeCode = ErrorCode.FAILED.getKey();
            switch (taskCMD){
                case TAPD:{
                    UploadTapdFile uploadTapdFile = new UploadTapdFile();
                    invokeCode = uploadTapdFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                }
                break;

                case TAPDOPTION:{
                    QueryTapdOption queryTapdOption = new QueryTapdOption();
                    invokeCode = queryTapdOption.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                }
                break;

                case TAPDTEMP:{
                    QueryTapdTemp queryTapdTemp = new QueryTapdTemp();
                    invokeCode = queryTapdTemp.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                }
                break;

                // executeTask sends only the three Tapd commands here, so this case applies only
                // to other callers.
                default:{
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            }

            // For example, a task returning the key of SUCCESS yields ErrorCode.SUCCESS and the
            // text "invokeCode is <that key>".
            ErrorCode errorCode = ErrorCode.getByCode(invokeCode);
            taskResult = new LocalTaskResult(errorCode, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        }
        // No cloud report is sent on this path, unlike executeLocalTask.
        return taskResult;
    }

    /**
     * Gates run in order: the global flag, then per-command enablement, then dispatch. A closed
     * gate returns ERROR_CONFIG_FUNC_CLOSE without any cloud report.
     */
    public LocalTaskResult executeLocalTask(LocalTaskCMD taskCMD){
        LocalTaskResult taskResult = null;
        boolean isLocalTaskAvailable = TransceiverManager.getInstance().getControlConfig().getLocalTaskAvailable();
        if(!isLocalTaskAvailable){
            taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "localTaskApi config func is closed!");
        }else{
            // Matching is by cmd string, so ICMP and PING share the "ping" entry, and UNKNOWN
            // passes only if "unknown" is listed.
            if(!TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().contains(taskCMD.getCMD())){
                taskResult = new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, String.format("localTaskApi %s 功能未打开 , all fuc: %s", taskCMD.getCMD(), TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().toString()));
            }else{
                int invokeCode = ErrorCode.FAILED.getKey();
                // Each case creates a fresh task object, except QOS, which goes through the shared
                // QosService instance.
                switch (taskCMD) {
                    case COUTOMEPIPE: {
                        CustomPipe localPipe = new CustomPipe();
                        invokeCode = localPipe.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                    }
                    break;

                    case DNS: {
                        LocalDns localDns = new LocalDns();
                        invokeCode = localDns.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                    }
                    break;

                    case LOG: {
                        UploadFile uploadFile = new UploadFile();
                        invokeCode = uploadFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                    }
                    break;

                    case UDP:{
                        UdpDetect udpDetect = new UdpDetect();
                        invokeCode = udpDetect.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                    }
                    break;

                    case ICMP:
                    case PING: {
                        IcmpDetect icmp = new IcmpDetect();
                        invokeCode = icmp.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                    }
                    break;

                    case QOS:{
                        String action = mLocalParam.action;
                        // The action is matched case-insensitively, so "START" also starts; any
                        // other value is invalid. A null action throws, and the factory turns that
                        // into FAILED.
                        if(action.compareToIgnoreCase("start") == 0){
                            invokeCode = QosService.getInstance().startQosApp(mLocalParam, mVmpCallback);
                        }else if(action.compareToIgnoreCase("stop") == 0){
                            invokeCode = QosService.getInstance().stopQosApp(mLocalParam, mVmpCallback);
                        }else{
                            invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }
                    }
                    break;

                    // Reached, for example, by UNKNOWN when its string is enabled.
                    default: {
                        invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    }
                    break;
                }

                ErrorCode errorCode = ErrorCode.getByCode(invokeCode);
                taskResult = new LocalTaskResult(errorCode, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
                // Reported right after dispatch; the task's own outcome is reported separately.
                reportTaskExecuteResult2Cloud(taskResult);
            }
        }

        return taskResult;
    }
}
