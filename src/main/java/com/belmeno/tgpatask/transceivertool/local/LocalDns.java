/*
 * Runs a local DNS probe for one task. exceuteLocalTask checks that TransceiverManager has an app
 * context and, if so, queues an AsyncTask on the cached thread pool and returns at once. The
 * worker resolves a host name built from the task uuid and the configured LDNS domain, then waits
 * two seconds. It then queries the configured server over HTTPS, passing that name Base64-encoded
 * in the query. On every path the worker sends one JSON result to the VmpCallback and one report
 * to ReportBase, both under "localTaskApi".
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LocalDns implements ILocalTask {
    public LocalDns() {
    }

    /**
     * The returned code only tells whether the probe was queued; the probe's outcome reaches the
     * caller later through the callback. A failure code from checkParam is passed back unchanged.
     */
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {
        int result = checkParam(extraData.param);
        if (result == ErrorCode.SUCCESS.getKey()) {
            AsyncTask asyncTask = new AsyncTask(extraData, uuid, callback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            result = ErrorCode.SUCCESS.getKey();
        }

        return result;
    }

    /**
     * The map argument is not read. The only check is that TransceiverManager already holds an app
     * context, so no probe is queued before init.
     */
    public int checkParam(HashMap<String, String> extraData) {
        int result;
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "please init first");
            result = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else {
            result = ErrorCode.SUCCESS.getKey();
        }

        return result;
    }

    /**
     * Carries one probe's inputs onto a pool thread. resCode stays SUCCESS unless the
     * null-response or exception branch replaces it.
     */
    private static class AsyncTask implements Runnable {
        private String uuid;
        private VmpCallback callback;
        private LocalTaskParam rawData;
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback callback) {
            this.rawData = rawDatas;
            this.uuid = uuids;
            this.callback = callback;
        }

        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            String resMsg = "";
            // Taken before the lookup, so executeTime in the report covers the DNS query, the
            // pause and the HTTP call.
            long startTime = System.currentTimeMillis();
            JSONObject callbackData = new JSONObject();

            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // resolve a per-task subdomain so the server can see which local DNS asked for it
                String randomUrl = String.format("%s.%s", this.uuid, TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());
                // The returned address is not used; only the query itself matters. An unresolvable
                // name throws, which lands in the catch with ERROR_TASK_FAIL_UNKNOWN and skips the
                // HTTP query.
                InetAddress.getByName(randomUrl);
                // Fixed two-second pause between the lookup and the server query. An interrupt
                // during it ends the task through the catch.
                Thread.sleep(2000L);
                HttpUtil client = new HttpUtil();
                // Connect and read limits of 3000 ms each bound the server query.
                client.setmConnectTimeout(3000);
                client.setmReadTimeout(3000);
                String svrHost = TransceiverManager.getInstance().getBaseConfig().getHost();
                // NO_WRAP keeps line breaks of the encoded name out of the query string.
                String address = String.format(Locale.ENGLISH, "https://%s/%s?domain=%s", svrHost, "enq/probe_redis", Base64.encodeToString(randomUrl.getBytes(), Base64.NO_WRAP));
                String res = client.get(address);
                // A null body counts as failure, with ERROR_HTTP_RESP_NULL and an empty "result".
                // Any non-null body, even an empty one, counts as success and is passed through
                // verbatim.
                if (res == null) {
                    LogUtil.e("TGPATask", "remote server response:null");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    callbackData.put("result", "");
                } else {
                    callbackData.put("result", res);
                    LogUtil.i("TGPATask", String.format("remote server response:%s", res));
                }
            } catch (Exception e) {
                this.resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));
            } finally {
                try {
                    detailData.put("code", this.resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(this.rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", this.rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    // With no callback, the result only goes to the cloud report.
                    if (this.callback != null) {
                        this.callback.notifySystemInfo(jsonData.toString());
                    }

                    // Measured after the callback returns, so it also includes the time spent
                    // notifying it.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> reportData = new HashMap<>();
                    reportData.put("type", this.rawData.type);
                    reportData.put("cmd", this.rawData.cmd);
                    reportData.put("name", this.rawData.name);
                    reportData.put("param", LocalTaskParam.generateJsonStr(this.rawData));
                    reportData.put("taskUuid", this.uuid);
                    // Left empty because the executor that queued this probe reports the invoke
                    // code on its own, with empty execute fields.
                    reportData.put("invokeCode", "");
                    reportData.put("executeCode", String.valueOf(this.resCode));
                    reportData.put("executeTime", String.valueOf(executeTime));
                    reportData.put("executeResult", callbackData.toString());
                    ReportBase.report("localTaskApi", reportData);
                } catch (Exception e1) {
                    LogUtil.e("TGPATask", String.format("Exception:%s", e1.toString()));
                    e1.printStackTrace();
                }

            }

        }
    }
}
