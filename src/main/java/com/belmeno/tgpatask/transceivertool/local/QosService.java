/*
 * Manages carrier QoS acceleration sessions for target IPs through one shared instance.
 * startQosApp and stopQosApp check parameters and configuration on the caller's thread, then do
 * the network work on new threads and deliver the outcome through a VmpCallback. A start may fetch
 * a security token, stop an earlier session for the same IP, optionally ping the IP, and post to
 * enq/startQos. It then records the returned instances with their end times and may start a
 * PingMonitor. Active instances live in ipQoSInfoMap, which rsyncQosRecord mirrors to a local JSON
 * file after each change; clearHistoryQos reads that file back to stop sessions left running.
 * Every access to the two maps happens while holding this service's lock.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService {

    /**
     * Empty until refreshSecurityToken gets a response containing "result". After that it keeps
     * the last token received, even when a later refresh fails.
     */
    private String securityToken = "";
    /**
     * Null until the first successful token refresh. It is then regenerated together with
     * securityToken and mdatetime, so the three getters return values from the same refresh.
     */
    private String nonce;
    /**
     * UTC-style timestamp text captured at the moment the token was stored. It is not updated on a
     * failed refresh.
     */
    private String mdatetime;
    /**
     * Maps a requested IP to the uuid from the start response. The map is replaced by a new empty
     * one in cancelQosAll and clearHistoryQos.
     */
    private HashMap<String, String> qosEventIdMap = new HashMap<>();
    /**
     * Holds a single tag shared by all IPs. Each successful start response overwrites it, and both
     * cancelQosAll and clearHistoryQos reset it to empty.
     */
    private String qosEventTag = "";
    // ip对应的qos实例信息; it and the monitors below are used under this service's lock, as start
    // workers add to them while a stop cancels them
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<>();
    /**
     * One PingMonitor per requested IP. A new start for the same IP stops the old monitor before
     * replacing it, and cancelQosAll stops all monitors and then clears the map.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<>();

    /**
     * Returns null for an IP that has had no successful start since the last reset.
     */
    public String getQosEventId(String ip) {
        return this.qosEventIdMap.get(ip);
    }

    public String getQosEventTag() {
        return this.qosEventTag;
    }

    public void setQosEventId(String ip, String qosEventId) {
        this.qosEventIdMap.put(ip, qosEventId);
    }

    public void setQosEventTag(String qosEventTag) {
        this.qosEventTag = qosEventTag;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * The holder class below is initialised by the JVM on the first call only, so every caller
     * gets the same lazily created instance without explicit locking.
     */
    public static QosService getInstance()
    {
        return QosService.QosServiceInstance.INSTANCE;
    }

    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();
    }


    /**
     * 清理历史未清除的qos
     */
    public void clearHistoryQos()
    {
        // 恢复历史记录
        String localFile = String.format(
                "%s/%s",
                FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                ConfigConsts.QOSLOCALFILE
        );
        // Stops sessions recorded by an earlier run, then empties the file. If the file does not
        // exist, nothing happens at all, including the resets in the finally block. This method
        // does not read or change ipQoSInfoMap; it only talks to the server and the file.
        if(FileUtil.checkFileExsits(localFile)) {
            LogUtil.i("TGPATask","try to init qos record by file");
            try {
                String localRes = FileUtil.getStringFromFile(localFile);
                JSONObject resultObj = new JSONObject(localRes);
                // Expects the layout rsyncQosRecord writes: {"qos":{"record":[...]}}. A file
                // already reset to "{}" makes this call throw, so the outer catch logs the error
                // and the finally block rewrites "{}".
                JSONArray qosRecord = resultObj.getJSONObject("qos").getJSONArray("record");
                // Seconds, to match endTimeStamp. endTimeStamp is stored in seconds by addQosInfo.
                long currentTime = System.currentTimeMillis()/1000;
                for(int i=0;i<qosRecord.length();i++) {
                    // Read outside the inner try. A record missing a numeric endTimeStamp
                    // therefore jumps to the outer catch and skips all remaining records. getLong
                    // also accepts the string form that rsyncQosRecord stores.
                    long endTime = qosRecord.getJSONObject(i).getLong("endTimeStamp");
                    try {
                        String correlationId = qosRecord.getJSONObject(i).getString("correlationId");
                        String qosType = qosRecord.getJSONObject(i).getString("qosType");
                        // Only sessions whose window is still open are stopped. For example,
                        // endTime 1570 with currentTime 1600 is skipped, while endTime 1570 with
                        // currentTime 1500 sends enq/stopQos and logs the returned code.
                        if(endTime > currentTime && !correlationId.equals("") && !qosType.equals("")) {
                            LogUtil.i("TGPATask", String.format("[qos delete]%s %s %s",
                                    "ip:" + qosRecord.getJSONObject(i).getString("ip"),
                                    correlationId,
                                    cancelQosByCorrelationId(correlationId, qosType)));
                        }
                    } catch(Exception e) {
                        LogUtil.e("TGPATask", "ip:" + qosRecord.getJSONObject(i).getString("ip") + ",error:" + e.toString());
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                LogUtil.e("TGPATask", e.toString());
            } finally {
                // Runs even when parsing failed, so a corrupt file is not read again on the next
                // call. The uuid map and tag are reset along with the file.
                try {
                    FileUtil.saveFile(localFile, "{}");
                    qosEventIdMap = new HashMap<String, String>();
                    qosEventTag = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("TGPATask", e.toString());
                }
            }
        }
    }

    public synchronized boolean isQosByIp(String ip)
    {
        // endTimeStamp is in seconds and is scaled to milliseconds for the comparison. For
        // example, a stored 1570 becomes 1570000 ms. If the stored value cannot be read, the IP is
        // reported as not under QoS.
        if(ipQoSInfoMap.containsKey(ip)) {
            try {
                long endTime = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
                return System.currentTimeMillis() < endTime;
            } catch(Exception e) {
                LogUtil.e("TGPATask", e.toString());
                return false;
            }
        } else return false;
    }

    // 检查qos是否生效,有任意ip生效即返回生效的状态
    public synchronized boolean isQosByDevice()
    {
        // Expired entries are skipped and the first unexpired entry returns true. An entry whose
        // endTimeStamp cannot be read logs the error and ends the scan with false, because the
        // return after the catch is reached.
        for (String item : ipQoSInfoMap.keySet()) {
            try {
                long endTime = ipQoSInfoMap.get(item).getLong("endTimeStamp") * 1000;
                if (System.currentTimeMillis() >= endTime) {
                    continue;
                }
                return true;
            } catch(Exception e) {
                LogUtil.e("TGPATask", e.toString());
            }
            return false;
        }
        return false;
    }

    public boolean refreshSecurityToken()
    {
        // Returns true only when the GET succeeded and its JSON body has a "result" field. Every
        // call sends one qosApiMonitor report, whatever the outcome.
        boolean result = false;

        HashMap<String, String> msg = new HashMap<>();
        msg.put("function", "qos189gettoken");
        msg.put("method", "GET");

        long startTime = System.currentTimeMillis();

        String url = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil getClient = new HttpUtil();
        getClient.setmConnectTimeout(3000);
        getClient.setmReadTimeout(3000);
        // A null response is treated as a failed request, and the 3-second limits bound how long
        // the caller waits.
        String response = getClient.get(url);

        // Measures only the GET round trip. The measurement is taken before the response is
        // inspected.
        msg.put("costTime", String.valueOf(System.currentTimeMillis() - startTime));

        if(response == null) {
            LogUtil.e("TGPATask", "response is null");
            msg.put("respMsg", "");
            msg.put("respCode", "");
            ReportBase.report("qosApiMonitor", msg);
        } else {
            LogUtil.i("TGPATask", "response is " + response);
            // Recorded as "200" whenever a body came back; the actual HTTP status is not consulted
            // here.
            msg.put("respCode", "200");
            msg.put("respMsg", response);
            ReportBase.report("qosApiMonitor", msg);
            try {
                JSONObject ret = new JSONObject(response);
                // A body without "result", or one that is not JSON, leaves the previous token,
                // nonce and mdatetime in place and returns false.
                if(ret.has("result")) {
                    this.securityToken = ret.getString("result");
                    // Produces 32 uppercase hex characters, because the four dashes of the UUID
                    // text are removed.
                    nonce = UUID.randomUUID().toString().replace("-","").toUpperCase();
                    mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    result = true;
                }
            } catch (Exception e) {
                LogUtil.e("TGPATask", e.toString());
            }
        }
        return result;
    }

    private boolean queryQosByCorrelationId(String correlationId, String qosType)
    {
        // Asks the server whether a single instance is still active. It returns true only when the
        // reply has code 0 and data[correlationId] equals "success". A null reply, a missing key
        // or malformed JSON all give false; the exception cases are logged.
        ArrayList<String> correlationIdList = new ArrayList<String>();
        correlationIdList.add(correlationId);

        String domain = TransceiverManager.getInstance().getBaseConfig().getHost();
        String path = "enq/queryQos";
        String urlPath = String.format("https://%s/%s", domain, path);
        HttpUtil postClient = new HttpUtil();
        postClient.setmConnectTimeout(10000); // 10 sec
        postClient.setmReadTimeout(10000);
        JSONObject jsonData = new JSONObject();
        try {
            JSONArray correlationIdArray = new JSONArray();
            for(String item: correlationIdList) {
                correlationIdArray.put(item);
            }
            // The server expects an array under "instanceId" even when only one id is sent.
            jsonData.put("instanceId", correlationIdArray);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString());
            if(result != null) {
                JSONObject obj = new JSONObject(result);
                if(obj.getInt("code") == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    if(data.getString(correlationId).equals("success")) {
                        return true;
                    }
                }
            }
        } catch(Exception e) {
            String msg = String.format(
                    "correlationId=[%s]拆除异常, message=[%s]",
                    correlationIdList.toString(),
                    e.toString()
            );
            LogUtil.e("TGPATask", msg);
        }
        return false;
    }

    public synchronized void cancelQosAll()
    {
        // The uuid map and tag are reset before anything else, so they are cleared even when there
        // is nothing to cancel.
        qosEventTag = "";
        qosEventIdMap = new HashMap<String, String>();
        // With no instances and no monitors, only the file is rewritten, which leaves an empty
        // record array.
        if(ipQoSInfoMap.size()<=0 && ipPingMonitorInfoMap.size()<=0) {
            // 记录到本地
            rsyncQosRecord();
        } else {
            JSONObject cancelQoSResultObj = new JSONObject();
            for(Map.Entry<String, JSONObject> entry: ipQoSInfoMap.entrySet()) {
                JSONObject qosInfo = entry.getValue();
                try {
                    // Collects the server's result code per IP. The code is "-2" when the request
                    // or its parsing failed, as set by cancelQosByCorrelationId.
                    String resultCode = cancelQosByCorrelationId(qosInfo.getString("correlationId"), qosInfo.getString("qosType"));
                    cancelQoSResultObj.put(entry.getKey(), resultCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        // "-3" marks a record whose correlationId or qosType could not be read, so
                        // no stop request was sent for that IP.
                        cancelQoSResultObj.put(entry.getKey(), "-3");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        LogUtil.e("TGPATask", e.toString());
                    }
                }
            }
            // Monitors are stopped whether or not their IP's stop request succeeded. Null entries
            // are skipped.
            for(String key:ipPingMonitorInfoMap.keySet()) {
                if(ipPingMonitorInfoMap.get(key) != null) {
                    ipPingMonitorInfoMap.get(key).stopMonitor();
                }
            }
            LogUtil.i("TGPATask", "cancelQoSResult:" + cancelQoSResultObj.toString());
            // Both maps are emptied only after every stop request has returned. Because this
            // method holds the lock throughout, a start worker waiting on the lock sees the
            // cleared maps.
            ipQoSInfoMap.clear();
            ipPingMonitorInfoMap.clear();

            // 记录到本地
            rsyncQosRecord();
        }
    }

    private String cancelQosByCorrelationId(String correlationId, String qosType)
    {
        // Wraps a single id in a list for the list form below.
        ArrayList<String> correlationIds = new ArrayList<String>();
        correlationIds.add(correlationId);
        return cancelQosByCorrelationId(correlationIds, qosType);
    }

    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType)
    {
        // Returns the server's "code" as text. It returns "-2" for a null reply, for a reply
        // without an integer "code", and for any other exception.
        String domain = TransceiverManager.getInstance().getBaseConfig().getHost();
        String path = "enq/stopQos";
        String urlPath = String.format("https://%s/%s", domain, path);
        HttpUtil postClient = new HttpUtil();
        postClient.setmConnectTimeout(10000); // 10 sec
        postClient.setmReadTimeout(10000);
        JSONObject jsonData = new JSONObject();
        try {
            JSONArray correlationIdArray = new JSONArray();
            for(String item: correlationIdList) {
                correlationIdArray.put(item);
            }
            jsonData.put("instanceId", correlationIdArray);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString());
            if (result != null) {
                JSONObject obj = new JSONObject(result);
                return String.valueOf(obj.getInt("code"));
            } else {
                return "-2";
            }
        } catch(Exception e) {
            String msg = String.format(
                    "correlationId=[%s]拆除异常, message=[%s]",
                    correlationIdList.toString(),
                    e.toString()
            );
            LogUtil.e("TGPATask", msg);
            return "-2";
        }
    }

    public String getNonce() {
        return nonce;
    }

    public String getMdatetime() {
        return mdatetime;
    }

    // 同步最新的qos记录到本地
    private void rsyncQosRecord()
    {
        // Rewrites the whole file from ipQoSInfoMap in the layout clearHistoryQos reads. Every
        // caller invokes it while holding this service's lock, so the map cannot change during the
        // loop.
        String localFile = String.format(
                "%s/%s",
                FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                ConfigConsts.QOSLOCALFILE
        );
        // createFile runs unconditionally here. The check below only calls it again if the file is
        // still missing.
        FileUtil.createFile(localFile);
        if(!FileUtil.checkFileExsits(localFile)) {
            FileUtil.createFile(localFile);
        }
        try {
            LogUtil.i("TGPATask", "try to init qos record by file");
            JSONObject res2Write = new JSONObject();
            JSONObject qosCfg = new JSONObject();
            JSONArray qosRecordArray = new JSONArray();
            for(String key: ipQoSInfoMap.keySet()) {
                JSONObject qosRecordItem = new JSONObject();
                qosRecordItem.put("ip",key);
                qosRecordItem.put("correlationId",ipQoSInfoMap.get(key).getString("correlationId"));
                qosRecordItem.put("qosType",ipQoSInfoMap.get(key).getString("qosType"));
                // getString on the numeric value stores its text form, and clearHistoryQos turns
                // it back into a number with getLong.
                qosRecordItem.put("endTimeStamp",ipQoSInfoMap.get(key).getString("endTimeStamp"));
                qosRecordArray.put(qosRecordItem);
            }
            qosCfg.put("record", qosRecordArray);
            res2Write.put("qos", qosCfg);
            // A record that cannot be read aborts the whole write via the catch, leaving the
            // previous file contents unchanged.
            FileUtil.saveFile(localFile, res2Write.toString());
        } catch(Exception e) {
            e.printStackTrace();
            LogUtil.e("TGPATask", e.toString());
        }
    }

    //  停止qos
    public int stopQosApp(LocalTaskParam param, VmpCallback callback) {
        // The returned code reflects only validation. The cancel result is delivered later through
        // the callback, or is lost if the callback is null.
        int result;

        // Rejects a missing IP or one shorter than four characters before any configuration is
        // read.
        if(param.param.get("ip") == null || param.param.get("ip").length()<4) {
            LogUtil.e("TGPATask", "invalid host");
            result = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("TGPATask", "qosService功能无法开启，qos云控未开启");
            result = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        } else {
            // The cancel requests block on the network, so they run on a separate thread. SUCCESS
            // only means the thread was started; the real outcome reaches the caller's callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cancels every recorded instance and monitor, not just the one for the
                    // requested IP.
                    QosService.getInstance().cancelQosAll();

                    try {
                        if(callback != null) {
                            JSONObject respJsonData = new JSONObject();
                            JSONObject callbackData = new JSONObject();
                            // Computed after the cancel, so it reflects whatever the map holds at
                            // that moment. That is false unless a start worker added an entry in
                            // between.
                            callbackData.put("qosState", QosService.getInstance().isQosByDevice());
                            callbackData.put("qosStartUnixTimestamp", 0);
                            callbackData.put("qosDuration",0);
                            callbackData.put("qosTag", "");
                            callbackData.put("qosUuid", "");

                            respJsonData.put("code", "0");
                            respJsonData.put("msg", "ok");
                            // Echoes the original request so the caller can match this response to
                            // its call.
                            respJsonData.put("param", LocalTaskParam.generateJsonStr(param));
                            respJsonData.put("data", callbackData);
                            respJsonData.put("cmd", param.cmd);
                            JSONObject jsonResp = new JSONObject();
                            jsonResp.put("localTaskApi", respJsonData);
                            callback.notifySystemInfo(jsonResp.toString());
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        LogUtil.i("TGPATask", e.toString());
                    }
                }
            }).start();
            result = ErrorCode.SUCCESS.getKey();
        }

        return result;
    }

    // 添加qosIp到记录
    public synchronized ArrayList<String> addQosInfo(HashMap<String,String> ipInstanceIdMap, int duration)
    {
        // Stores one record per IP with the configured qosType and an end time in seconds. It
        // returns the IPs stored, or null when the input is rejected.
        ArrayList<String> accRes = null;

        // A null or empty map, or a duration outside 1..3600 seconds, is rejected with only a log
        // line. In that case nothing is stored and the file is not touched.
        if(ipInstanceIdMap == null || ipInstanceIdMap.size()<1 || duration<1 || duration>3600) {
            LogUtil.e("TGPATask", "check param failed");
        } else {
            accRes = new ArrayList<String>();
            Iterator<String> iterator = ipInstanceIdMap.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // 比实例过期时间提前30秒
                long endTimeStamp = System.currentTimeMillis() / 1000 + duration - 30;
                // The end time is set 30 seconds before the instance's real expiry. For example,
                // with now 1000 and duration 600 the result is 1570. A duration of 30 or less
                // produces a record that is already expired, so isQosByIp reports false at once.
                JSONObject qosInfo = new JSONObject();
                try {
                    qosInfo.put("correlationId", ipInstanceIdMap.get(key));
                    // The type comes from the current configuration, not from the server reply,
                    // and is applied to all IPs in the batch.
                    qosInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                    qosInfo.put("endTimeStamp", endTimeStamp);
                    // An existing record for the same IP is replaced without sending a stop
                    // request for it.
                    ipQoSInfoMap.put(key, qosInfo);
                    accRes.add(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The file is written even if some entries failed, so it matches whatever did get
            // stored.
            rsyncQosRecord();
        }
        return accRes;
    }

    public synchronized void clearQosByIp(String ip)
    {
        // Does nothing for an unknown IP. A stop request is sent only when queryQosByCorrelationId
        // reports the instance as still active.
        if(ipQoSInfoMap.containsKey(ip)) {
            try {
                if(queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                        ipQoSInfoMap.get(ip).getString("qosType"))) {
                    cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                            ipQoSInfoMap.get(ip).getString("qosType"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("TGPATask", String.format("clear ip history error:%s", e.toString()));
            }
            // Removed even when the query or the stop failed, or when the record could not be
            // read. The local record therefore always disappears.
            ipQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    public int startQosApp(LocalTaskParam param, VmpCallback callback) {
        // Like stopQosApp, SUCCESS here only means the worker thread started. The real result
        // always reaches the callback from the worker's finally block.
        int result;
        // 参数检查
        String duration = "";
        if(param.param.get("ip") == null || param.param.get("ip").length()<4) {
            LogUtil.e("TGPATask", "startQosApp invalid host");
            result = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            String ip = param.param.get("ip");
            // Duration is optional and is not parsed. It is passed on as text, or as an empty
            // string when absent.
            if(param.param.containsKey("duration")) {
                duration = param.param.get("duration");
            }
            String finalDuration = duration;
            // Checked in this order: the feature switch, then a non-null QoS config, then a
            // non-empty qosType. Later steps call getQosConfig() without checking it again.
            if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
                LogUtil.i("TGPATask", "startQosApp qosService功能无法开启，qos云控未开启");
                result = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            } else if(TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
                LogUtil.i("TGPATask", "startQosApp qosService功能无法开启，qos配置获取失败");
                result = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
            } else if(TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
                LogUtil.i("TGPATask", "startQosApp qosService功能无法开启，qosType为空");
                result = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
            } else {
                // ping测量及网络请求耗时，放到子线程中执行
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as success. Each failure path overwrites the code and message
                        // before the finally block reports them.
                        String resCode = ErrorCode.SUCCESS.getKeyStr();
                        String resMsg = "";
                        ArrayList<String> netData = new ArrayList<>();
                        HashMap<String, String> qosMsg = new HashMap<>();
                        JSONObject callbackData = new JSONObject();
                        JSONObject respJsonData = new JSONObject();

                        try {
                            // Initial callback data reflects the state before this start. It is
                            // only updated further down when instances are actually added.
                            callbackData.put("qosState", QosService.getInstance().isQosByDevice());
                            callbackData.put("qosStartUnixTimestamp", 0);
                            callbackData.put("qosDuration","");
                            callbackData.put("qosTag", "");
                            callbackData.put("qosUuid", "");
                            TransceiverManager.getInstance().refreshNetworkInfo(); // 更新当前的网络类型
                            // Only "4G" or "5G" may proceed. If netaccesstype is null, this
                            // comparison throws and the outer catch reports
                            // ERROR_PARAM_TASK_INVALID.
                            if (!TransceiverManager.getInstance().netaccesstype.equals("4G") && !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                                resMsg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                                resCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                qosMsg.put("eventcode", resCode);
                                LogUtil.i("TGPATask", resMsg);
                            } else {
                                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                                switch (qosType) {
                                    case "qCloud":
                                        // For qCloud the token refresh result is ignored and the
                                        // start continues even if it failed.
                                        QosService.getInstance().refreshSecurityToken();
                                        break;
                                    case "cmcc4G":
                                        LogUtil.i("TGPATask", "startQosApp qosService功能开启，qosType:[" + qosType + "]");
                                        break;
                                    case "ctcc4G":
                                        // For ctcc4G a successful token fetch is required. The
                                        // return below still runs the finally block, so the
                                        // callback and report are sent with
                                        // ERROR_NETENV_UNSUPPORT.
                                        boolean result = QosService.getInstance().refreshSecurityToken();
                                        if (!result) {
                                            resMsg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                            resCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                            qosMsg.put("eventcode", resCode);
                                            LogUtil.i("TGPATask", resMsg);
                                            return;
                                        } else {
                                            LogUtil.i("TGPATask", "qosService功能开启，qosType:[" + qosType + "]" + ", 当前正在使用电信4G网络");
                                        }
                                        break;
                                    default: // 如果qosType配置错误, 停止操作
                                        resMsg = "startQosApp qosService功能无法开启，qosType:[" + qosType + "] is incorrect";
                                        resCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                        qosMsg.put("eventcode", resCode);
                                        LogUtil.i("TGPATask", resMsg);
                                        // An unknown qosType returns before any network request to
                                        // the server is made.
                                        return;
                                }
                                // 判断当前ip是否已经qos，如果是则清理再进行qos操作
                                synchronized (QosService.this) { // as a stop's cancelQosAll reads and clears the map
                                    // An earlier record for this IP is stopped, only if the server
                                    // says it is still active, and is always removed before the
                                    // new request. This keeps at most one record per requested IP.
                                    if (QosService.this.ipQoSInfoMap.containsKey(ip)) {
                                        try {
                                            if (QosService.this.queryQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip).getString("correlationId"),
                                                    QosService.this.ipQoSInfoMap.get(ip).getString("qosType"))) {
                                                QosService.this.cancelQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip).getString("correlationId"),
                                                        QosService.this.ipQoSInfoMap.get(ip).getString("qosType"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            LogUtil.e("TGPATask", String.format("startQosApp clear ip history error:%s", e.toString()));
                                        }
                                        QosService.this.ipQoSInfoMap.remove(ip);
                                        QosService.this.rsyncQosRecord();
                                    }
                                }


                                // 已经配置了检查频率及检查时长并且数据合法的情况下，执行ping
                                if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() &&
                                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 &&
                                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                                    try {
                                        // 增加ping的结果
                                        int detectCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                                        if(detectCount > 0)
                                        {
                                            String res = NativeManager.getInstance().ping(ip,
                                                    "123456789012345678".getBytes(),
                                                    detectCount,
                                                    TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),
                                                    TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                            // Any exception from the ping is only logged, and the
                                            // request goes ahead without ping data.
                                            netData.add(res);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LogUtil.e("TGPATask", String.format("startQosApp prepare netData error:%s", e.toString()));
                                    }
                                }

                                ArrayList<String> ips = new ArrayList<String>();
                                ips.add(ip);
                                // qosEnq message start
                                qosMsg.put("netaccesstype", "");
                                if (TransceiverManager.getInstance().netaccesstype != null)
                                    qosMsg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                                // The report stores the list's bracketed text form, not the bare
                                // IP.
                                qosMsg.put("ip", ips.toString());
                                qosMsg.put("netData", netData.toString());
                                qosMsg.put("dbm", "");
                                qosMsg.put("cid", "");

                                ArrayList<String> exterData = new ArrayList<String>();
                                exterData.add(finalDuration);

                                // The request bundles the target IP, the ping results and the
                                // duration text.
                                QosStrategyReq qosEnqReq = new QosStrategyReq(ips, netData, exterData);
                                HttpUtil qosEnqClient = new HttpUtil();
                                qosEnqClient.setmConnectTimeout(10 * 1000); // 10 sec
                                qosEnqClient.setmReadTimeout(10 * 1000);
                                String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos");
                                String qosEnqResp = qosEnqClient.post(urlPath, qosEnqReq.generatePostParam());
                                if (qosEnqResp == null) {
                                    resMsg = "startQosApp enq qos server response is null";
                                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                                    qosMsg.put("eventcode", resCode);
                                    LogUtil.e("TGPATask", resMsg);
                                } else {
                                    LogUtil.i("TGPATask", "startQosApp enq qos server response is " + qosEnqResp);
                                    int qosDuration = 0;
                                    String uuid = "";
                                    int monitorFreq = 0;
                                    int monitorDuration = 0;
                                    boolean isOpenPingMonitor = false;
                                    String qosTag = "";
                                    ArrayList<String> referList = new ArrayList<String>();
                                    HashMap<String, String> qosIpInstanceIdMap = new HashMap<String, String>();
                                    // 解析返回值
                                    try {
                                        JSONObject respObj = new JSONObject(qosEnqResp);
                                        // Fields are filled only for code 0 with a data object.
                                        // Any other reply keeps qosDuration at 0, so no instance
                                        // is recorded, yet the flow still ends with "startQosApp
                                        // ok".
                                        if (respObj.has("code") && respObj.getInt("code") == 0 && respObj.has("data")) {
                                            uuid = respObj.getJSONObject("data").getString("uuid");
                                            qosTag = respObj.getJSONObject("data").getString("tag");
                                            monitorDuration = respObj.getJSONObject("data").getInt("monitorDuration");
                                            qosDuration = respObj.getJSONObject("data").getInt("qosDuration");
                                            monitorFreq = respObj.getJSONObject("data").getInt("monitorFreq");
                                            isOpenPingMonitor = respObj.getJSONObject("data").getBoolean("isOpenPingMonitor");
                                            // Out-of-range values are forced into range. A
                                            // qosDuration of 7200 or 0 becomes 3600, and a
                                            // monitorFreq of 3 or 2500 becomes 1000.
                                            if (qosDuration > 3600 || qosDuration < 1) qosDuration = 3600;
                                            if (monitorDuration > 3600 || monitorDuration < 1) monitorDuration = 3600;
                                            if (monitorFreq > 2000 || monitorFreq < 5) monitorFreq = 1000;

                                            JSONArray referIp = respObj.getJSONObject("data").getJSONArray("referIp");
                                            for (int i = 0; i < referIp.length(); i++) {
                                                String ipItem = referIp.getString(i);
                                                // Non-IPv4 entries are dropped from the list that
                                                // gets reported.
                                                if (NetUtil.isIPv4(ipItem)) referList.add(ipItem);
                                            }
                                            // Its keys are the IPs the server put under QoS, which
                                            // need not equal the requested IP. Those keys, not the
                                            // requested IP, become the keys of ipQoSInfoMap.
                                            JSONObject qosIpInstance = respObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                            Iterator<String> iterator = qosIpInstance.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                try {
                                                    String instanceId = qosIpInstance.getString(key);
                                                    qosIpInstanceIdMap.put(key, instanceId);
                                                } catch (JSONException jsonError) {
                                                    LogUtil.e("TGPATask", String.format("startQosApp parse qosIpInstanceMap failed:%s", jsonError.toString()));
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        resMsg = String.format("startQosApp parse qos server response failed:%s", e.toString());
                                        resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                                        qosMsg.put("eventcode", resCode);
                                        LogUtil.i("TGPATask", resMsg);
                                        // Missing required fields or malformed JSON end the worker
                                        // with ERROR_HTTP_RESP_INVALID. The finally block still
                                        // notifies the callback.
                                        return;
                                    }

                                    qosMsg.put("qosUuid", uuid);
                                    // 记录当前ip对应的uuid及tag
                                    QosService.getInstance().setQosEventId(ip, uuid);
                                    QosService.getInstance().setQosEventTag(qosTag);
                                    qosMsg.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                                    qosMsg.put("qosDuration", String.valueOf(qosDuration));
                                    qosMsg.put("qosReferIp", referList.toString());
                                    qosMsg.put("qosTag", qosTag);

                                    // qosEnq message end

                                    // 添加实例到qos实例记录
                                    try {
                                        callbackData.put("qosTag", qosTag);
                                        callbackData.put("qosUuid", uuid);

                                        // Instances are recorded only when the server returned at
                                        // least one and the duration is positive. addQosInfo then
                                        // applies its own 1..3600 and 30-second rules.
                                        if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                                            // 记录qos实例
                                            ArrayList<String> addRes = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                                            if (addRes != null) {
                                                qosMsg.put("qosRes", addRes.toString());
                                            }
                                            // State and start time are reported only when at least
                                            // one IP was stored. qosDuration is the clamped server
                                            // value.
                                            if (addRes != null && addRes.size() >= 1) { // add OK
                                                callbackData.put("qosState", QosService.getInstance().isQosByDevice());
                                                callbackData.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                                callbackData.put("qosDuration", qosDuration);
                                                // The comparison ignores case and matches only when
                                                // the single stored IP is exactly the requested one.
                                                if (addRes.size() == 1 && addRes.get(0).compareToIgnoreCase(ip) == 0) {
                                                    LogUtil.i("TGPATask", "startQosApp qosed ip has been monitored");
                                                }
                                            } else { // 记录qos实例失败
                                                LogUtil.i("TGPATask", "startQosApp none ip has been qos");
                                            }
                                        }
                                        // The monitor runs on its own thread, so the callback
                                        // below is not delayed by taking the lock or starting the
                                        // monitor.
                                        if (isOpenPingMonitor) {
                                            // 新开线程进行ping测试
                                            int finalMonitorDuration = monitorDuration;
                                            int finalMonitorFreq = monitorFreq;
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // one check, stop and put at a time
                                                    synchronized (QosService.this) {
                                                        try {
                                                            // The old monitor is stopped before the new one is
                                                            // stored, so each IP keeps at most one running
                                                            // monitor.
                                                            if (QosService.this.ipPingMonitorInfoMap.containsKey(ip) && QosService.this.ipPingMonitorInfoMap.get(ip) != null) {
                                                                QosService.this.ipPingMonitorInfoMap.get(ip).stopMonitor();
                                                                LogUtil.i("TGPATask", "startQosApp ip:" + ip + ",stop old pingMonitor");
                                                            }
                                                            PingMonitor pingMonitor = new PingMonitor();
                                                            // Uses the clamped duration and frequency from the
                                                            // server reply.
                                                            pingMonitor.startMonitor(ip, finalMonitorDuration, finalMonitorFreq, "", null);
                                                            QosService.this.ipPingMonitorInfoMap.put(ip, pingMonitor);
                                                            LogUtil.i("TGPATask", "startQosApp ip:" + ip + ",create new pingMonitor");
                                                        } catch (Exception e) {
                                                            LogUtil.e("TGPATask", "startQosApp ip:" + ip + ",start local pingMonitor error: " + e.toString());
                                                        }
                                                    }
                                                }
                                            }).start();
                                        }
                                    } catch (Exception e) {
                                        // A failure while recording instances or starting the
                                        // monitor is only logged. The outcome is still reported as
                                        // success below.
                                        e.printStackTrace();
                                        LogUtil.i("TGPATask", "startQosApp " + e.toString());
                                    }

                                    // Set after all steps, so it overrides nothing earlier: every
                                    // failure path before this point has already returned.
                                    resCode = ErrorCode.SUCCESS.getKeyStr();
                                    resMsg = "startQosApp ok";
                                    qosMsg.put("eventcode", resCode);
                                    LogUtil.i("TGPATask", resMsg);
                                }
                            }
                        } catch (Exception e) {
                            // Any unexpected exception in the worker is reported as
                            // ERROR_PARAM_TASK_INVALID.
                            resMsg = String.format("startQosApp start qos error:%s", e.toString());
                            resCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                            qosMsg.put("eventcode", resCode);
                            LogUtil.i("TGPATask", resMsg);
                        } finally {
                            try {
                                // Runs on every path, including the early returns, so the caller
                                // always gets exactly one response when a callback is given.
                                respJsonData.put("code", resCode);
                                respJsonData.put("msg", resMsg);
                                respJsonData.put("param", LocalTaskParam.generateJsonStr(param));
                                respJsonData.put("data", callbackData);
                                respJsonData.put("cmd", param.cmd);
                                JSONObject jsonResp = new JSONObject();
                                jsonResp.put("localTaskApi", respJsonData);

                                if (callback != null) {
                                    LogUtil.i("TGPATask", "startQosApp enter callback is not null");
                                    callback.notifySystemInfo(jsonResp.toString());
                                } else {
                                    LogUtil.i("TGPATask", "startQosApp check callback is null");
                                }
                                // The qosInfo report is sent whether or not a callback exists,
                                // with eventcode set by whichever path ran.
                                ReportBase.report("qosInfo", qosMsg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.i("TGPATask", String.format("startQosApp Exceptin:%s", e.toString()));
                            }
                        }
                    }
                }).start();
                // Returned before the worker finishes; the caller must wait for the callback for
                // the real result.
                result = ErrorCode.SUCCESS.getKey();
            }
        }
        return result;
    }
}
