/*
 * Runs an ICMP ping measurement as a local task and reports the outcome asynchronously.
 * exceuteLocalTask first calls checkParam, which validates the parameter map and stores host,
 * count, size, timeout and interval in this object's fields; the AsyncTask is queued on the cached
 * pool only when that succeeds. The task reads those same fields when it runs, resolves the host
 * within two seconds, pings through NativeManager, turns the semicolon-separated reply into min,
 * max, average and loss figures, and then hands a JSON result to the callback and to ReportBase.
 * Because the fields are shared, a later checkParam call on the same instance changes what a
 * still-queued task uses.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {

    /**
     * Timeout and interval keep these defaults, or an earlier accepted value, when the map's value
     * is missing, unparsable or out of range; host, count and size are always set by a successful
     * checkParam.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 10;

    /**
     * A failed validation code is returned unchanged; on success the ping runs on another thread
     * and SUCCESS is returned at once, with the real result arriving later through the callback.
     */
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {
        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {
            AsyncTask asyncTask = new AsyncTask(extraData, uuid, callback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            paramCode = ErrorCode.SUCCESS.getKey();
        }
        return paramCode;
    }

    /**
     * 异步线程
     */
    private class AsyncTask implements Runnable {
        /**
         * Written by the resolver thread in run and read after the two-second wait; stays null if
         * resolution throws.
         */
        InetAddress targetIp;
        LocalTaskParam rawData;
        String uuid;
        VmpCallback customCallback;
        /**
         * Reported by the finally block; each failure path overwrites SUCCESS before it leaves.
         */
        int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback callback) {
            rawData = rawDatas;
            uuid = uuids;
            customCallback = callback;
        }

        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            try {

                TransceiverManager.getInstance().refreshNetworkInfo();

                //1.解析域名
                Thread domain2ip = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The lookup runs on its own thread so that a slow DNS answer cannot hold this
                // task past the fixed sleep; the thread is neither joined nor stopped.
                domain2ip.start();
                Thread.sleep(2000);
                // The sleep always lasts the full two seconds, even when resolution finishes
                // quickly.
                if (domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("TGPATask", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    // Returning here still runs the finally block, so the callback and report go
                    // out with an empty data object.
                    return;
                }

                //2.根据解析后的IP进行检测
                String strIp = targetIp.getHostAddress();
                byte[] data = new byte[size];
                // The payload is a zero-filled array of size bytes; the reply is parsed below as
                // semicolon-separated round-trip values.
                String res = NativeManager.getInstance().ping(strIp, data, count, interval, timeout);
                if (res == null) {
                    LogUtil.e("TGPATask", "detect failed response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "detect failed response:null";
                    return;
                }

                //3.解析数据
                float avgRtt = 0;
                float minRtt = 0;
                float maxRtt = 0;
                int packageLoss = 0;
                int successCount = 0;
                float totalRtt = 0;
                String[] resRet = res.split(";");
                for (String item : resRet) {
                    // Empty pieces, such as the one after a trailing semicolon, and -1.000 entries
                    // are skipped, so they count toward loss rather than toward the timing
                    // figures.
                    if (item.length() < 1 || item.compareToIgnoreCase("-1.000") == 0) {
                        continue;
                    }
                    float rtt = Float.parseFloat(item);
                    successCount++;
                    // minRtt == 0 stands for "no minimum yet".
                    if (minRtt > rtt || minRtt == 0) {
                        minRtt = rtt;
                    }
                    if (maxRtt < rtt) {
                        maxRtt = rtt;
                    }
                    totalRtt += rtt;
                }

                // With count 3 and reply "12.5;-1.000;10.0;", two values count: min 10.0, max
                // 12.5, avg 22.5 / 2 = 11.25; with no values, every figure stays 0.
                if (successCount != 0) {
                    avgRtt = totalRtt / successCount;
                }

                if (count != 0) {
                    // Integer division truncates: in the example above, (3 - 2) * 100 / 3 gives
                    // 33.
                    packageLoss = ((count - successCount) * 100 / count);
                }

                callbackData.put("ip", targetIp.getHostAddress());
                // raw_info keeps every reply value, including -1.000 entries, with separators
                // turned into spaces.
                callbackData.put("raw_info", res.replaceAll(";", " ").trim());
                callbackData.put("min_rtt", String.valueOf(minRtt));
                callbackData.put("max_rtt", String.valueOf(maxRtt));
                callbackData.put("avg_rtt", String.valueOf(avgRtt));
                callbackData.put("pkg_loss_rate", String.valueOf((float) packageLoss));
                callbackData.put("send_pkg", String.valueOf(count));
                callbackData.put("rece_pkg", String.valueOf(successCount));

                LogUtil.i("TGPATask", String.format("remote server response:%s", res));

            } catch (final Exception e) {
                // A malformed reply value from Float.parseFloat or an interrupted sleep also ends
                // here, with the exception text as the message.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPATask", String.format("Exceptin:%s\n", e.toString()));
            } finally {
                // Runs after success, early return or exception, so each accepted task attempts
                // one callback notification (when a callback was given) and one report.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);

                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }

                    // The start time was taken before name resolution, so this includes the fixed
                    // two-second wait.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.report("localTaskApi", msg);

                } catch (Exception e) {
                    LogUtil.e("TGPATask", String.format("Exceptin:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Besides copying accepted values into this object's fields, missing count and size defaults
     * are written back into the caller's map.
     */
    public int checkParam(HashMap<String, String> extraData) {

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (extraData == null) {
            LogUtil.e("TGPATask", "extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("TGPATask", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = extraData.get("host");
        try {
            if (!extraData.containsKey("count")) {
                extraData.put("count", "1");
            }
            int count = Integer.parseInt(extraData.get("count"));
            // A missing count becomes 1; a non-number is caught below and reported as an invalid
            // parameter.
            if (count > 200 || count < 1) {
                LogUtil.e("TGPATask", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = count;
        } catch (Exception e) {
            LogUtil.e("TGPATask", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if (!extraData.containsKey("size")) {
                extraData.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            }
            int size = Integer.parseInt(extraData.get("size"));
            // Bounds are on payload bytes; a missing size uses ConfigConsts.DEFAULT_PING_SIZE.
            if (size > 1472 || size < 16) {
                LogUtil.e("TGPATask", "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.size = size;
        } catch (Exception e) {
            LogUtil.e("TGPATask", "invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // A missing key makes parseInt throw, which is swallowed; only values strictly between
            // 1 and 1000 are taken, so 5000 leaves the current timeout in place.
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if (timeout < 1000 && timeout > 1) {
                this.timeout = timeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same handling as timeout, with the accepted range strictly between 1 and 1500.
            int interval = Integer.parseInt(extraData.get("interval"));
            if (interval < 1500 && interval > 1) {
                this.interval = interval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Timeout and interval never cause a failure; only host, count and size can.
        return ErrorCode.SUCCESS.getKey();
    }
}
