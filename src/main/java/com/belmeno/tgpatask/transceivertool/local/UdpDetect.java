/*
 * Sends a burst of UDP packets to a host and reports round-trip statistics to the game callback
 * and to ReportBase. checkParam must run first: it copies host, port, count, timeout and content
 * into this instance's fields. The inner AsyncTask, queued by exceuteLocalTask, reads those fields
 * when it runs. The task resolves the host on a helper thread, calls NetUtil.sendUDPClient, and
 * folds the samples into minimum, maximum and average RTT plus a loss percentage. Its finally
 * block then sends JSON to the callback and a summary map to ReportBase, on success and failure
 * alike.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {

    /**
     * Written by checkParam and read later by AsyncTask.run on a worker thread. A successful check
     * always overwrites port, because a missing or unparsable port fails the check.
     */
    String host;
    String localIP;
    int port = 80;
    int localPort = 0;
    int count = 3;
    /**
     * Stays at 200, or at the last accepted value, when the given timeout is missing or outside
     * 2..1499.
     */
    int timeout = 200;
    /**
     * Comes from ConfigConsts; no parameter changes it in this class.
     */
    int interval = ConfigConsts.DEFAULT_UDP_INTERVAL;
    String content = "123";

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {

        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {

            AsyncTask asyncTask = new AsyncTask(extraData, uuid, callback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

            paramCode = ErrorCode.SUCCESS.getKey();
        }

        return paramCode;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // The host must be at least 4 characters long; shorter strings are rejected before any
        // lookup.
        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("TGPATask", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Fields are written as each check passes, so a later failure leaves the earlier fields
        // already updated.
        host = extraData.get("host");

        try {
            int port = Integer.parseInt(extraData.get("port"));
            if (port > 65535 || port < 1) {
                LogUtil.e("TGPATask", "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.port = port;
        } catch (Exception e) {
            LogUtil.e("TGPATask", "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // A missing count defaults to 1, replacing the field's default of 3, and is written
            // into the passed map itself.
            if (!extraData.containsKey("count")) {
                extraData.put("count", "1");
            }

            int count = Integer.parseInt(extraData.get("count"));
            // Accepted range is 1..200 inclusive.
            if (count > 200 || count < 1) {
                LogUtil.e("TGPATask", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = count;
        } catch (Exception e) {
            LogUtil.e("TGPATask", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Unlike port and count, timeout never fails the check. A missing, unparsable or
        // out-of-range value keeps the previous one. Only 2..1499 is accepted, so both 1 and 1500
        // are ignored.
        try {
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if (timeout < 1500 && timeout > 1) {
                this.timeout = timeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Content must be 2 to 60000 characters inclusive; it is passed to NetUtil.sendUDPClient
        // as is.
        if (extraData.get("content") == null || extraData.get("content").length() < 2 || extraData.get("content").length() > 60000) {
            LogUtil.e("TGPATask", "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        content = extraData.get("content");

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Non-static so that it reads the outer fields as they stand when run executes, not when it is
     * constructed.
     */
    private class AsyncTask implements Runnable {

        private InetAddress targetIp;
        /**
         * Stays SUCCESS unless the lookup fails or an exception is caught. It is sent to the
         * callback as code and to ReportBase as executeCode.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customCallback;

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback callback) {
            this.rawData = rawDatas;
            this.uuid = uuids;
            this.customCallback = callback;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();

            String resMsg = "";

            long startTime = System.currentTimeMillis();
            try {

                TransceiverManager.getInstance().refreshNetworkInfo();
                // The lookup runs on its own thread so the task can stop waiting for it; that
                // thread is not interrupted and may finish later.
                Thread domain2ip = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                //启动线程
                domain2ip.start();
                // give the DNS lookup 2 seconds before treating it as timed out
                Thread.sleep(2000);

                // The task always waits the full 2 s, even when the lookup ends sooner. If the
                // lookup is still running or found no address, the task reports
                // ERROR_DATA_DNS_PARSE. The return still passes through finally, so the callback
                // and report go out with empty data.
                if (domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("TGPATask", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    return;
                }

                // Yields one NetworkData per sample; the loop below reads its success flag, RTT
                // and raw content.
                ArrayList<NetworkData> networkDataList = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, count, content, timeout, interval);
                int min_rtt = 0;
                int max_rtt = 0;

                float avg_rtt = 0;
                int sum_rtt = 0;
                int rece_pkg = 0;
                int loss_pkg = 0;

                String rawResponse = "";
                String rawInfo = "";

                // With samples 10, a failure and 15, raw_info is "10 -1 15 ", rece_pkg is 2, min
                // is 10 and max is 15. A sample with no reply text shows as "x" in raw_response.
                for (NetworkData networkData : networkDataList) {
                    rawResponse = String.format(Locale.ENGLISH, "%s%s ", rawResponse, networkData.mRawContent == null ? "x" : networkData.mRawContent);

                    if (!networkData.mResult) {
                        rawInfo = String.format("%s%s ", rawInfo, "-1");
                        continue;
                    }

                    int rtt = networkData.mRTT;
                    rawInfo = String.format(Locale.ENGLISH, "%s%d ", rawInfo, rtt);
                    rece_pkg += 1;

                    // The first received sample sets the minimum, a measured 0 ms included.
                    if (min_rtt > rtt || rece_pkg == 1) {
                        min_rtt = rtt;
                    }
                    if (max_rtt < rtt) {
                        max_rtt = rtt;
                    }
                    sum_rtt += rtt;
                }

                if (0 != rece_pkg) {
                    // A sum of 25 over 2 packets gives 12.5.
                    avg_rtt = (float) sum_rtt / rece_pkg;
                }
                // Integer percent, rounded down: 3 sent and 2 received give (1 × 100) / 3 = 33.
                // After checkParam, count is at least 1.
                if (0 != count) {
                    loss_pkg = ((count - rece_pkg) * 100) / count;
                }

                // Every statistic is stored as a string.
                callbackData.put("ip", targetIp.getHostAddress());
                callbackData.put("raw_info", rawInfo);
                callbackData.put("raw_response", rawResponse);

                callbackData.put("min_rtt", String.valueOf(min_rtt));
                callbackData.put("max_rtt", String.valueOf(max_rtt));
                callbackData.put("avg_rtt", String.valueOf(avg_rtt));
                callbackData.put("pkg_loss_rate", String.valueOf(loss_pkg));
                callbackData.put("send_pkg", String.valueOf(count));
                callbackData.put("rece_pkg", String.valueOf(rece_pkg));

                LogUtil.i("TGPATask", String.format("remote server response: %s", rawResponse));

            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));
            } finally {
                try {
                    // Runs after success, lookup failure and exceptions alike; after a failure
                    // callbackData may be empty or only partly filled.
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);

                    jsonData.put("localTaskApi", detailData);
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }

                    // report
                    long executeTime = System.currentTimeMillis() - startTime;
                    // Elapsed time includes the fixed 2 s lookup wait. executeResult carries the
                    // same callbackData JSON the callback received, and invokeCode is always
                    // empty.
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

                    // Errors in building or sending either report are only logged, and the worker
                    // thread then ends.
                    ReportBase.report("localTaskApi", msg);
                } catch (Exception ex) {
                    LogUtil.e("TGPATask", String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
            }
        }
    }
}
