/*
 * Runs a network probe against a host. checkParamValid reads the request map, rejects missing or
 * bad method, host and port, and clamps count, timeout, interval and content to defaults, storing
 * them in fields. executeTask must run after it, because it reads those fields. It checks the
 * release config and whitelist, resolves the host through local DNS, and sends UDP or TCP probes
 * to one resolved address, writing counts and timings into the result map. Under "all" with both
 * address families present, a copy set to "v6" is queued on the TransceiverManager, so each family
 * is probed by its own task.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BoceTask extends TNetCommandTask {

    /**
     * Set by executeTask to whether a separate v6 task was queued for this request.
     */
    private boolean hasDevided = false;
    /**
     * These are filled by checkParamValid; the empty or zero defaults remain only if it has not
     * run or returned early.
     */
    private String methodParam = "";
    private String hostParam = "";
    private String contentParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private int portParam = 0;
    private int countParam = 0;
    private int timeoutParam = 0;
    private int intervalParam = 0;
    /**
     * First IPv4 and IPv6 addresses found by checkIpByLocalDns; null means that family did not
     * resolve, and executeTask uses this to decide what to probe.
     */
    private String ipv4Param = null;
    private String ipv6Param = null;

    /**
     * Copies msg so the defaults checkParamValid writes back into data do not change the caller's
     * map. Prefills every result key with an empty string so each key is present even when the
     * task stops early.
     */
    public BoceTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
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
        // A new id per instance, so a queued v6 copy shares taskid but reports its own event_id.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        //客户端类型
        result.put("client_type", "");
        //客户端ip协议类型。IPV4:4;IPV6:6
        result.put("client_iptype", "");
        //客户端ip地址
        result.put("client_addr", "");
        //服务端ip
        result.put("server_addr", "");
        //客户端本地dns地址
        result.put("local_dns", "");
        //域名
        result.put("domain", "");
        //连接协议
        result.put("protocol", "");
        //端口
        result.put("port", "");
        //网络类型
        result.put("network_type", "");
        //发送包的个数
        result.put("send_pkg", "");
        //接收到包的个数
        result.put("rece_pkg", "");
        //发送包的总时间
        result.put("send_pkg_total_time", "");
        //接收包的总时间
        result.put("rece_pkg_total_time", "");
        //发送包的平均时间
        result.put("send_pkg_avg_time", "");
        //接收包的平均时间
        result.put("rece_pkg_avg_time", "");
        //域名解析总时间，单位：ms
        result.put("dns_resolve_time", "");
        //连接时间
        result.put("connect_time", "");
        //错误码
        result.put("event_code", "");
        //测试总时间，单位ms
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        // Start of the whole run; the finally block turns it into event_total_time, covering the
        // config check, DNS and probes.
        final long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d"
                , taskID, data.toString(), executeTaskStart));
        try {
            // Raw request values are reported. Host, method and port are never rewritten by
            // checkParamValid, so these match what was asked.
            result.put("domain",  data.get("host"));
            result.put("protocol", data.get("method"));
            result.put("port",  data.get("port"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            // With no sensitiveInfo, the empty string splits into a single empty element.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            //check config ensure task init
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e("TGPATask_Task"
                        , String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            //check param
            //如果白名单规则拦截
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) {
                LogUtil.e("TGPATask_Task", String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            long dnsStart = System.currentTimeMillis();
            // Any exception here skips the probes and lands in the catch below as an unknown
            // failure.
            checkIpByLocalDns();

            // Measured around the lookup alone.
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStart));

            // With "all", the v4 address is probed here; when both families resolved, a copy of
            // this task set to "v6" is queued to probe the v6 address separately. If only a v6
            // address exists under "all", that one is probed here. When the family asked for has
            // no address, nothing runs and errorCode tells the lookup failed.
            errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
            // Matching ignores case, so "ALL" or "V4" also select a branch.
            if (v4v6Param.compareToIgnoreCase("all") == 0) {
                hasDevided = shouldDevideV6Task();
                if (ipv4Param != null) {
                    errorCode = reallyExecuteTask(ipv4Param, false).getKey();
                } else if (ipv6Param != null) {
                    errorCode = reallyExecuteTask(ipv6Param, true).getKey();
                }
            } else if (v4v6Param.compareToIgnoreCase("v6") == 0) {
                if (ipv6Param != null) {
                    errorCode = reallyExecuteTask(ipv6Param, true).getKey();
                }
            } else if (v4v6Param.compareToIgnoreCase("v4") == 0) {
                if (ipv4Param != null) {
                    errorCode = reallyExecuteTask(ipv4Param, false).getKey();
                }
            }else{
                // Any other v4v6 value, such as "both", is reported as an invalid parameter
                // without probing.
                errorCode=ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
            }
            // DONE means the run finished; an unresolved family or a probe problem is carried only
            // by errorCode.
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d End!", taskID));
            // Written on every path, including the early returns above, so event_code always
            // reflects the final errorCode.
            result.put("event_code", String.valueOf(errorCode));
            final long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }


    /**
     * Fields are checked in nesting order. Only a missing data map, type, method or host, or a bad
     * port, makes the result false; other fields fall back to defaults noted in fixedParam. The
     * method only has to be three characters long, so "FOO" passes here and reallyExecuteTask
     * later returns ERROR_PARAM_TASK_INVALID for it.
     */
    @Override
    public boolean checkParamValid() {
//        Expected keys:
//            type
//            method: TCP/UDP
//            host
//            count
//            content
//            port
//            timeout
//            interval
//            v4v6: v4/v6/all
//            sensitiveInfo
        boolean res = true;
        if (this.data == null) {
            res = false;
        } else {
            if (!this.data.containsKey("type")) {
                res = false;
            } else {
                if (!this.data.containsKey("method") || this.data.get("method") == null || this.data.get("method").length() != 3) {
                    res = false;
                } else {
                    methodParam = this.data.get("method");

                    if (!this.data.containsKey("host") || this.data.get("host") == null || this.data.get("host").length() < 1) {
                        res = false;
                    } else {
                        hostParam = this.data.get("host");

                        try {
                            // A missing port gives Integer.parseInt a null, which throws and
                            // returns false, as do 0 and 70000.
                            int port = Integer.parseInt(this.data.get("port"));
                            if (port > 65535 || port < 1) {
                                return false;
                            } else {
                                portParam = port;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return false;
                        }

                        StringBuilder fixedParamStr = new StringBuilder();
                            try {
                                // Outside 1..100 or unparsable becomes 3; for example, count=500
                                // is stored as 3 and noted as "count:3".
                                int count = Integer.parseInt(this.data.get("count"));
                                if (count > 100 || count < 1) {
                                    this.data.put("count", String.valueOf(3));
                                    countParam = 3;
                                    fixedParamStr.append("count:3");
                                } else {
                                    countParam = count;
                                }
                            } catch (Exception ex) {
                                this.data.put("count", String.valueOf(3));
                                countParam = 3;
                                fixedParamStr.append("count:3");
                            }

                            // Defaults to 1500 ms. Values below 10 are raised to 10, while values
                            // above 30000 fall back to 1500 rather than to 30000. On a parse
                            // failure the assignment never happens, so 1500 stays.
                            int baseTimeout = 1500;
                            try {
                                if (this.data.containsKey("timeout")) {
                                    baseTimeout = Integer.parseInt(this.data.get("timeout"));
                                    if (baseTimeout < 10) {
                                        baseTimeout = 10;
                                    } else if (baseTimeout > 30000) {
                                        baseTimeout = 1500;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("TGPATask_Task", "parse timeout param exception!");
                            } finally {
                                // Runs even when the value was not changed, so fixedParam always
                                // lists timeout and interval. Entries have no separator, for
                                // example "count:3timeout:1500interval:10".
                                timeoutParam = baseTimeout;
                                this.data.put("timeout", String.valueOf(baseTimeout));
                                fixedParamStr.append("timeout:").append(baseTimeout);
                            }

                            // Defaults to 10 ms; both too small and too large values end up as 10.
                            int baseInterval = 10;
                            try {
                                if (this.data.containsKey("interval")) {
                                    baseInterval = Integer.parseInt(this.data.get("interval"));

                                    if (baseInterval < 10) {
                                        baseInterval = 10;
                                    } else if (baseInterval > 30000) {
                                        baseInterval = 10;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("TGPATask_Task", "parse interval param exception!");
                            } finally {
                                intervalParam = baseInterval;
                                this.data.put("interval", String.valueOf(baseInterval));
                                fixedParamStr.append("interval:").append(baseInterval);
                            }

                            String content = null;
                            if (this.data.containsKey("content")) {
                                content = this.data.get("content");
                            }
                            // Content must be 1 to 128 characters; otherwise the stored and used
                            // content becomes "boce".
                            if (content == null || content.length() > 128 || content.length() < 1) {
                                this.data.put("content", "boce");
                                content = "boce";
                                fixedParamStr.append("content:boce");
                            }
                            //strip the optional "*#9527#" prefix
                            if (content.startsWith("*#9527#") && content.length() > "*#9527#".length()) {
                                contentParam = content.substring(7);
                            } else {
                                contentParam = content;
                            }

                            // Only a missing or null v4v6 becomes "all"; unknown values are kept
                            // here and rejected in executeTask.
                            v4v6Param = this.data.get("v4v6");
                            if (!this.data.containsKey("v4v6") || this.data.get("v4v6") == null) {
                                this.data.put("v4v6", "all");
                                v4v6Param = "all";
                            }

                            sensitiveInfoParam = this.data.get("sensitiveInfo");
                            if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
                                this.data.put("sensitiveInfo", "");
                                sensitiveInfoParam = "";
                            }
                            result.put("fixedParam", fixedParamStr.toString());
                        }
                    }
                }
        }
        return res;
    }

    /**
     * Keeps the first address of each family in the order NetUtil returns them. getByName is used
     * to classify each returned string by family, and entries of neither family are ignored.
     */
    public void checkIpByLocalDns() throws Exception {
        String ipv4 = null;
        String ipv6 = null;
        ArrayList<String> list = NetUtil.getIPByLocalDns(hostParam);
        for (int i = 0; i < list.size(); i++) {
            if (InetAddress.getByName(list.get(i)) instanceof Inet6Address) {
                if (ipv6 == null) {
                    ipv6 = list.get(i);
                }
            } else if (InetAddress.getByName(list.get(i)) instanceof Inet4Address) {
                if (ipv4 == null) {
                    ipv4 = list.get(i);
                }
            }
        }

        // A field is only assigned when an address was found, so a family that did not resolve
        // leaves its field null.
        if (ipv4 != null) {
            ipv4Param = ipv4;
        } else {
            LogUtil.w("TGPATask_Task", "this device is not support ip v4!");
        }

        if (ipv6 != null) {
            ipv6Param = ipv6;
        } else {
            LogUtil.w("TGPATask_Task", "this device is not support ip v6!");
        }
    }

    /**
     * Queues a copy only when both families resolved. The copy takes this task's name, taskID and
     * taskScene, a fixed type of "boce", and data with v4v6 set to "v6", so the copy never splits
     * again. Returns whether it queued one.
     */
    public boolean shouldDevideV6Task() {
        boolean res = false;
        if (ipv4Param == null || ipv6Param == null) {
            res = false;
        } else {
            // Built from data after checkParamValid has written its defaults, so the copy carries
            // the clamped count, timeout, interval and content.
            HashMap<String,String>newTask = new HashMap<>(this.data);
            newTask.put("v4v6","v6");
            BoceTask newBoceTask = new BoceTask(name, taskID, "boce",newTask,taskScene);
            TransceiverManager.getInstance().addTaskList(-1, newBoceTask);
            res = true;
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,
                    "TaskId=%d Host %s has v6 ip,so auto add a new task ipv4=%s,ipv6=%s,v4v6=%s",
                    taskID, hostParam, ipv4Param, ipv6Param, v4v6Param));
        }
        return res;
    }

    /**
     * Records the local address and DNS server of the chosen family alongside the target, then
     * sends the probes. Returns the ErrorCode from the result parser, or ERROR_PARAM_TASK_INVALID
     * when the method is neither UDP nor TCP.
     */
    public ErrorCode reallyExecuteTask(String targetIp, boolean isv6) throws Exception {
        if (isv6) {
            result.put("client_addr", TransceiverManager.getInstance().localIp6);
            result.put("local_dns", TransceiverManager.getInstance().localDns6);
            //IP版本，取值：IPV4:4;IPV6:6
            result.put("client_iptype", "6");
        } else {
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("client_iptype", "4");
        }

        //服务端ip，V4或V6
        result.put("server_addr", targetIp);

        ErrorCode res;
        if (methodParam.compareToIgnoreCase("UDP") == 0) {
            // UDP sends the prefix-stripped contentParam and uses the timeout and interval.
            ArrayList<NetworkData> udpCheckList = NetUtil.sendUDPClient(targetIp, portParam, countParam, contentParam, timeoutParam, intervalParam);
            res = checkUDPResult(udpCheckList);
        } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
            // TCP is passed only the target, port, count and the content stored in data, which
            // still holds any "*#9527#" prefix. The timeout and interval are not passed.
            ArrayList<String> tcpCheckList = NetUtil.sendTCPClient(targetIp, portParam, countParam, data.get("content"));
            res = checkTCPResult(tcpCheckList);
        } else {
            res = ErrorCode.ERROR_PARAM_TASK_INVALID;
        }
        return res;
    }

    /**
     * Every entry counts as sent. Only entries whose mResult is true add to received, to the send
     * duration (mSendTime minus mConnectTime) and to mRTT. An empty list returns
     * ERROR_NETSTACK_UNSUPPORT and leaves the count fields empty.
     */
    public ErrorCode checkUDPResult(ArrayList<NetworkData> detectResultList) {
        ErrorCode res;
        int iSend = 0, iRece = 0;
        float sendTime = 0, receTime = 0;
        if (detectResultList.size() < 1) {
            res = ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        } else {
            for (int i = 0; i < detectResultList.size(); i++) {
                NetworkData netdata = detectResultList.get(i);
                iSend++;

                if (netdata.mResult) {
                    sendTime += netdata.mSendTime - netdata.mConnectTime;
                    receTime += netdata.mRTT;
                    iRece++;
                }
            }

            result.put("send_pkg", String.valueOf(iSend));

            result.put("rece_pkg", String.valueOf(iRece));

            result.put("send_pkg_total_time", String.valueOf(sendTime));

            result.put("rece_pkg_total_time", String.valueOf(receTime));

            // The send average divides by all packets, including failed ones. For example, 3 sent
            // with send times 2 and 4 on the two that succeeded gives a total of 6.0 and an
            // average of 2.0.
            if (iSend > 0) {
                result.put("send_pkg_avg_time", String.valueOf(sendTime / iSend));
            } else {
                result.put("send_pkg_avg_time", String.valueOf(0));
            }

            if (iRece > 0) {
                // The receive average divides only by the replies; RTTs of 20 and 30 give a total
                // of "50.0" and an average of "25.0".
                result.put("rece_pkg_avg_time", String.valueOf(receTime / iRece));
            } else {
                result.put("rece_pkg_avg_time", String.valueOf(0));
            }

            res = ErrorCode.SUCCESS;
        }
        return res;
    }

    /**
     * The first entry is skipped. Each later entry is "send;rece", and a rece of "-1" marks a
     * missing reply. A one-entry list returns SUCCESS with the count fields left empty. An entry
     * without ";" or with a non-numeric time throws, which executeTask reports as an unknown
     * failure.
     */
    public ErrorCode checkTCPResult(ArrayList<String> detectResultList) throws Exception {
        ErrorCode res;
        int iSend = 0, iRece = 0;
        float sendTime = 0, receTime = 0;
        if (detectResultList.size() < 1) {
            res = ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        } else if (detectResultList.size() == 1) {
            res = ErrorCode.SUCCESS;
        } else {
            // For example, ["x","5;12","6;-1"] gives send_pkg 2 and rece_pkg 1, a send total of
            // 5.0 and average of 2.5, and a receive total and average of 12.0.
            for (int i = 1; i < detectResultList.size(); i++) {
                String send = detectResultList.get(i).split(";")[0];
                String rece = detectResultList.get(i).split(";")[1];
                iSend++;
                if (rece.compareToIgnoreCase("-1") != 0) {
                    sendTime += Float.parseFloat(send);
                    receTime += Float.parseFloat(rece);
                    iRece++;
                }
            }

            result.put("send_pkg", String.valueOf(iSend));

            result.put("rece_pkg", String.valueOf(iRece));

            result.put("send_pkg_total_time", String.valueOf(sendTime));

            result.put("rece_pkg_total_time", String.valueOf(receTime));

            // As in the UDP parser, the send average divides by all sends, while the total only
            // sums the answered ones.
            if (iSend > 0) {
                result.put("send_pkg_avg_time", String.valueOf(sendTime / iSend));
            } else {
                result.put("send_pkg_avg_time", String.valueOf(0));
            }

            if (iRece > 0) {
                result.put("rece_pkg_avg_time", String.valueOf(receTime / iRece));
            } else {
                result.put("rece_pkg_avg_time", String.valueOf(0));
            }


            res = ErrorCode.SUCCESS;
        }
        return res;
    }

}
