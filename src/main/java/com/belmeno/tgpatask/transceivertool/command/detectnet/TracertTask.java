/*
 * Runs one route trace as a network-diagnostic task, in the same two steps as the ping probe.
 * checkParamValid reads and clamps the hop limit, probe count and timeout from the message.
 * executeTask then resolves the target, calls the native tracert and summarises its hop list. The
 * result map starts with every reported key empty; executeTask fills hop_num, reached and route,
 * and the finally block always writes event_code and the elapsed time.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Traces the route to a host through the native library, up to maxHop hops with count probes per
 * hop; reports the hops, whether the host answered, and the raw route.
 */
public class TracertTask extends TNetCommandTask {
    private String hostParam = "";
    private String sensitiveInfoParam = "";
    private int maxHopParam = ConfigConsts.DEFAULT_TRACERT_MAX_HOP;
    private int countParam = ConfigConsts.DEFAULT_PING_COUNT;
    private int timeoutParam = ConfigConsts.MAX_SOCKTIME;

    public TracertTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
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
        result.put("client_type", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");
        result.put("hop_num", "");
        result.put("reached", "");
        result.put("route", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        final long executeTaskStart = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
        try {
            // A null target ends the task before any probe, and finally still records errorCode as
            // it stands.
            String ip = resolveProbeTarget(hostParam, sensitiveInfoParam);
            if (ip == null) {
                return;
            }

            // Probe size and spacing are fixed to the ping defaults; only count, timeout and hop
            // limit come from the message.
            String res = NativeManager.getInstance().tracert(ip, new byte[ConfigConsts.DEFAULT_PING_SIZE], countParam,
                    ConfigConsts.DEFAULT_PING_DURATION, timeoutParam, maxHopParam);
            if (res == null || res.length() == 0) {
                // the native library is not available (or failed)
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                return;
            }
            // one hop per ';'-terminated entry: the answering address ("*" for none), then the
            // round-trip time of each probe, separated by spaces
            String[] hops = res.split(";");
            // split drops trailing empty strings, so the last element is the final hop, and its
            // first word is the address that answered. Example: "a 3.1 2.9;b 20.4 19.8;" gives
            // hop_num 2 and last "b".
            String last = hops[hops.length - 1].trim().split(" ")[0];
            result.put("hop_num", String.valueOf(hops.length));
            // An exact string comparison: reached is true only when the final hop reports the same
            // text as ip, so a final "*" gives false.
            result.put("reached", String.valueOf(last.equals(ip)));
            result.put("route", res);
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_PARSE.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End!", taskID));
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - executeTaskStart));
        }
    }

    /**
     * type and host are required; maxHop (1-64), count (1-10) and timeout (10-30000 ms) fall back
     * to their defaults when missing or out of range.
     */
    @Override
    public boolean checkParamValid() {
        // A missing or empty host rejects the task; the numeric parameters are clamped through
        // intParam.
        if (data == null || !data.containsKey("type") || data.get("host") == null || data.get("host").length() < 1) {
            return false;
        }
        hostParam = data.get("host");
        maxHopParam = intParam("maxHop", 1, 64, ConfigConsts.DEFAULT_TRACERT_MAX_HOP);
        countParam = intParam("count", 1, 10, ConfigConsts.DEFAULT_PING_COUNT);
        timeoutParam = intParam("timeout", 10, 30000, ConfigConsts.MAX_SOCKTIME);
        // Defaults sensitiveInfo, so resolveProbeTarget gets an empty string rather than null.
        if (data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");
        return true;
    }
}
