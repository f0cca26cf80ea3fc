/*
 * Gathers a snapshot of the device's network state into the result map, provided the control
 * config enables the task's type. checkParamValid must run first: it parses startTime and defaults
 * sensitiveInfo. executeTask then refreshes TransceiverManager's network fields and copies them.
 * It adds the inner address, the network-change history and the OS SDK level, then merges in the
 * requested sensitive entries. Every key starts empty, and finally always writes event_code and
 * the elapsed time.
 */
package com.belmeno.tgpatask.transceivertool.command.syslog;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reports the device's network state as it is now: access and protocol type, local, public and
 * inner addresses, local DNS, the network changes seen since startTime (ms, default: since the
 * monitor started) and the sensitive data the task asks for.
 */
public class SysLogTask extends TNetCommandTask {
    private String sensitiveInfoParam = "";
    private long startTimeParam = 0L;

    public SysLogTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super();
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.data = new HashMap<>();
        data.putAll(msg);
        this.result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_type", "");
        result.put("client_addr", "");
        result.put("client_addr6", "");
        result.put("inner_addr", "");
        result.put("local_dns", "");
        result.put("net_change", "");
        result.put("os_sdk", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        final long executeTaskStart = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
        try {
            // The task's type must appear in the released function list. Otherwise nothing is
            // collected and the task fails with a closed-function code.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            // Called before any of the fields below are read, so whatever it updates is in place
            // when they are copied.
            TransceiverManager.getInstance().refreshNetworkInfo();
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("client_addr6", TransceiverManager.getInstance().localIp6);
            result.put("inner_addr", NetUtil.getInnerIPAddress());
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            // The lower bound is startTimeParam, which is 0 unless the message held a parseable
            // startTime. The upper bound is one ms past this task's start.
            result.put("net_change", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(startTimeParam, executeTaskStart + 1));
            result.put("os_sdk", String.valueOf(Build.VERSION.SDK_INT));
            // sensitiveInfo is a comma-separated list, and an empty string splits into one empty
            // name. The returned entries are merged last, so one sharing a key with a field above
            // replaces it.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            // Unlike the probe tasks, any failure here reports an unknown-failure code rather than
            // a parse error.
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End!", taskID));
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - executeTaskStart));
        }
    }

    @Override
    public boolean checkParamValid() {
        // Only the type key is required; every other parameter has a default.
        if (data == null || !data.containsKey("type")) {
            return false;
        }
        try {
            // A missing startTime makes parseLong(null) throw NumberFormatException, as a
            // non-numeric one does, and both fall back to 0.
            startTimeParam = Long.parseLong(data.get("startTime"));
        } catch (Exception e) {
            startTimeParam = 0L;
        }
        if (data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");
        return true;
    }
}
