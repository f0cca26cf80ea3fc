/*
 * Runs one ping probe as a network-diagnostic task. checkParamValid reads and clamps the
 * parameters from the message map; executeTask then resolves the target, calls the native ping and
 * turns its per-packet list into counts, loss rate and min, max and average times. The constructor
 * fills the result map with every key as an empty string, so a report always has the same fields.
 * The finally block copies errorCode into event_code and records the elapsed time, even after an
 * early return.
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
 * Pings a host through the native library: count packets of size bytes, interval ms apart, each
 * waiting timeout ms; reports sent and received packets, loss and min/max/avg round-trip times.
 */
public class PingTask extends TNetCommandTask {
    /**
     * Filled by checkParamValid, which must run before executeTask; the initial values only matter
     * if it is skipped.
     */
    private String hostParam = "";
    private String sensitiveInfoParam = "";
    private int countParam = ConfigConsts.DEFAULT_PING_COUNT;
    private int sizeParam = ConfigConsts.DEFAULT_PING_SIZE;
    private int intervalParam = ConfigConsts.DEFAULT_PING_DURATION;
    private int timeoutParam = ConfigConsts.MAX_SOCKTIME;

    public PingTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super();
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        // The message is copied, so later additions such as the sensitiveInfo default leave the
        // caller's map unchanged.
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
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("pkg_loss_rate", "");
        result.put("min_rtt", "");
        result.put("max_rtt", "");
        result.put("avg_rtt", "");
        result.put("raw_info", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        final long executeTaskStart = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
        try {
            // A null target ends the task before probing. status and errorCode keep whatever
            // values they hold at this point, and finally still reports them.
            String ip = resolveProbeTarget(hostParam, sensitiveInfoParam);
            if (ip == null) {
                return;
            }

            // The payload is a zero-filled buffer of sizeParam bytes. Count, interval and timeout
            // pass through as checkParamValid set them.
            String res = NativeManager.getInstance().ping(ip, new byte[sizeParam], countParam, intervalParam, timeoutParam);
            if (res == null || res.length() == 0) {
                // the native library is not available (or failed)
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                return;
            }
            // raw_info keeps the whole native answer with the separators turned into spaces.
            result.put("raw_info", res.replaceAll(";", " ").trim());

            // one round-trip time in ms per packet, each followed by ';', "-1.000" for a lost one
            int received = 0;
            float min = 0, max = 0, total = 0;
            for (String item : res.split(";")) {
                // Empty pieces and negative values, which mark lost packets, are skipped, so
                // received counts only answered packets. Example: "12.5;-1.000;8.0;" gives
                // received 2, min 8.0, max 12.5, total 20.5 and avg 10.25.
                if (item.length() < 1 || item.startsWith("-")) {
                    continue;
                }
                float rtt = Float.parseFloat(item);
                // min starts from the first answered packet rather than 0. max can start at 0
                // because negative entries were skipped above.
                min = received == 0 ? rtt : Math.min(min, rtt);
                max = Math.max(max, rtt);
                total += rtt;
                received++;
            }
            result.put("send_pkg", String.valueOf(countParam));
            result.put("rece_pkg", String.valueOf(received));
            // Integer percentage, truncated: with count 3 and 2 received, (3 - 2) * 100 / 3 = 33.
            result.put("pkg_loss_rate", String.valueOf((countParam - received) * 100 / countParam));
            result.put("min_rtt", String.valueOf(min));
            result.put("max_rtt", String.valueOf(max));
            // With nothing received, min, max and avg all report "0.0", since the ternary's type
            // is float.
            result.put("avg_rtt", String.valueOf(received > 0 ? total / received : 0));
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
     * type and host are required; count (1-100), size (16-1472), interval (10-30000 ms) and
     * timeout (10-30000 ms) fall back to their defaults when missing or out of range.
     */
    @Override
    public boolean checkParamValid() {
        // A missing or empty host rejects the task. type only has to be present as a key.
        if (data == null || !data.containsKey("type") || data.get("host") == null || data.get("host").length() < 1) {
            return false;
        }
        hostParam = data.get("host");
        countParam = intParam("count", 1, 100, ConfigConsts.DEFAULT_PING_COUNT);
        sizeParam = intParam("size", 16, 1472, ConfigConsts.DEFAULT_PING_SIZE);
        intervalParam = intParam("interval", 10, 30000, ConfigConsts.DEFAULT_PING_DURATION);
        timeoutParam = intParam("timeout", 10, 30000, ConfigConsts.MAX_SOCKTIME);
        // Defaults sensitiveInfo, so resolveProbeTarget gets an empty string rather than null.
        if (data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");
        return true;
    }
}
