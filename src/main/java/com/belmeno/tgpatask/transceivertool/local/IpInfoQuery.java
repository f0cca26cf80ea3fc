/*
 * Queries information about an IP address or host name through a CustomPipe local task and
 * reshapes the reply for the caller. queryIpOperatorAndAttribution resolves the input to an
 * address string, builds the task parameters as JSON, parses them into a LocalTaskParam and starts
 * the task with an inner callback. That inner callback unwraps the nested reply and passes a flat
 * JSON object, or an error object with code -1, to the caller's callback. When building the
 * parameters fails, the caller's callback is not called.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class IpInfoQuery {
    /**
     * An empty ip skips resolution and sends an empty cip; results reach the caller only through
     * queryIpInfoCallBack.
     */
    public void queryIpOperatorAndAttribution(final String ip, final VmpCallback queryIpInfoCallBack) {

        try {
            String realIp = "";
            if (!ip.equals("")) {
                try {
                    // A resolution failure answers the callback right away with code -1, and no
                    // task is started.
                    realIp = InetAddress.getByName(ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i("TGPATask", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] parse ip error:%s", e.toString()));
                    JSONObject res = new JSONObject();
                    res.put("message", "parse ip error");
                    res.put("code", -1);
                    queryIpInfoCallBack.notifySystemInfo(res.toString());
                    return;
                }
            }
            String taskUuid = CosSigUtil.getUUID();
            CustomPipe customPipeTask = new CustomPipe();

            JSONObject params = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("cmdId", "0x01");
            param.put("cip", realIp);
            params.put("type", "queryIpOperatorAndAttribution");
            params.put("cmd", "queryIpOperatorAndAttribution");
            params.put("name", "queryIpOperatorAndAttribution");
            params.put("param", param);
            LocalTaskParam localParam = new LocalTaskParam();
            // If parseJson rejects the built object, no task runs and the caller's callback is
            // never called.
            boolean res = localParam.parseJson(params);
            if (res) {
                int errorCode = customPipeTask.exceuteLocalTask(localParam, taskUuid, new VmpCallback() {
                    @Override
                    public int notifySystemInfo(String data) {
                        try {
                            // The reply nests JSON inside strings: "data" holds a string with
                            // "result", which is parsed again. A failed or malformed reply
                            // answers the caller with code -1.
                            String dataStr = new JSONObject(data).getJSONObject("localTaskApi").getString("data");
                            String resultStr = new JSONObject(dataStr).getString("result");
                            JSONObject result = new JSONObject(resultStr);
                            // A "success" message adds code 0; any other message leaves the
                            // reply's own fields, including any code it carries, as they are.
                            if (result.getString("message").equals("success")) {
                                result.put("code", 0);
                            }
                            // The resolved address is removed from what the caller receives.
                            if (result.has("ip")) {
                                result.remove("ip");
                            }
                            queryIpInfoCallBack.notifySystemInfo(result.toString());
                        } catch (JSONException e) {
                            LogUtil.e("TGPATask", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] callback error:%s", e.toString()));
                            queryIpInfoCallBack.notifySystemInfo("{\"message\":\"query ip info error\",\"code\":-1}");
                        }
                        // Returns 0 whether or not the reply could be parsed.
                        return 0;
                    }
                });
                // errorCode is only logged; this method does not notify the caller about a
                // non-success code.
                LogUtil.i("TGPATask", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, errorCode:%s, params:%s", realIp, errorCode, params.toString()));
            }
        } catch (org.json.JSONException e) {
            // A JSON error while building the request ends here with a log entry, and the caller's
            // callback is not called.
            e.printStackTrace();
            LogUtil.e("TGPATask", String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, error:%s", ip, e.toString()));
        }
    }
}
