/*
 * Runs a background worker that pings one IP once per period through a native call, turns the
 * result into a semicolon-separated RTT string, passes it to the caller's callback and reports it
 * with network and QoS context under an event name. The two public startMonitor overloads read
 * send settings from IcmpConfig when it exists, otherwise they use the field defaults, and both
 * pass into the private startMonitor. The caller's thread and the worker share the volatile
 * runningFlag and pingWorkerThread fields. stopMonitor clears the flag, interrupts the worker,
 * drops its reference and unregisters NetworkChangeMonitor, so at most one worker keeps reporting.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.IcmpConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;

import java.util.HashMap;

public class PingMonitor {
    private final static String TAG = "TGPATask";

    /**
     * Holds the current worker. A worker keeps looping only while this still refers to it, so
     * setting it to null or to a newer thread makes an old worker leave.
     */
    private volatile Thread pingWorkerThread = null;
    private volatile boolean runningFlag = false;
    //设置ping失败后的超时时间
    private int soTimeout = 500;
    private int sendCount = 1;
    private int sendInterval = 50;
    private int freq = 1000;
    private String rttEventId="";

    private String monitorEventId="";

    /**
     * 开启系统打点ping监测任务
     *
     * @param ip         ip
     * @param duration   时长
     * @param freq       频率
     * @param extendData 扩展数据
     */
    public int startMonitor(String ip, int duration, int freq, String extendData, VmpCallback vmpCallback) {

        // The freq parameter here shadows the freq field, so the field keeps its value and config
        // does not supply the frequency for this timed monitor.
        IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if (icmpConfig != null) {
            soTimeout = icmpConfig.getSoTimeout();
            sendCount = icmpConfig.getSendCount();
            sendInterval = icmpConfig.getSendInterval();
        }

        // A timed run: duration is in seconds and the event is reported as "qosEffectMonitor".
        return startMonitor(ip,  extendData,sendCount, sendInterval, soTimeout, duration, freq, "qosEffectMonitor",vmpCallback);
    }

    public int startMonitor(String ip,  String extendData,VmpCallback vmpCallback) {

        IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if (icmpConfig != null) {
            soTimeout = icmpConfig.getSoTimeout();
            sendCount = icmpConfig.getSendCount();
            sendInterval = icmpConfig.getSendInterval();
            // Only this overload takes the round period from config.
            freq = icmpConfig.getFreq();
        }

        // A duration of -1 never passes the worker's duration >= 0 check, so this monitor runs
        // until stopMonitor.
        return startMonitor(ip, extendData, sendCount, sendInterval, soTimeout, -1, freq, "pingMonitor",vmpCallback);
    }

    /**
     * Preconditions: the app context must be initialised and ip must be non-empty. Each rejection
     * returns its own error code before any state changes.
     */
    private int startMonitor(final String ip, final String extendData, final int sendCount, final int sendInterval, final int soTimeout, final int duration, final int freq, final String evnetName, final VmpCallback vmpCallback) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]please init");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (ip.length() < 1) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]param is invalid");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (pingWorkerThread != null) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix] pingWorkerThread is not null; pingWorkerThread.isAlive:" + pingWorkerThread.isAlive());
        } else {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix] pingWorkerThread is null");
        }
        // Both ids are fields that the worker reads every round. They are set before the alive
        // check, so even a refused start changes the ids in the running worker's next reports.
        rttEventId=TransceiverManager.getInstance().rttEventId;
        monitorEventId=CosSigUtil.getUUID();
        try {
            // A start while a worker is alive is only logged and falls through to return SUCCESS.
            if (pingWorkerThread != null && pingWorkerThread.isAlive()) {
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程正在运行，请先结束当前探测任务再发起。");
            } else {
                // Set before the new thread exists, so a worker that was stopped but has not
                // exited yet can see the flag true again. It still leaves, because
                // pingWorkerThread no longer refers to it.
                runningFlag = true;

                pingWorkerThread = new Thread(new Runnable() {
                    // each worker's own, so a replaced worker's last round cannot mix into it
                    HashMap<String,String> msg=new HashMap<>();

                    public void run() {
                        // Held in whole seconds, so the duration check is accurate to the second.
                        long monitorStartTime = System.currentTimeMillis() / 1000;
                        // A worker that a stop and a new start replaced leaves at its next round.
                        while (runningFlag && pingWorkerThread == Thread.currentThread()) {
                            long beginTime = System.currentTimeMillis();

                            // stop once the requested duration (in seconds) has elapsed, releasing the
                            // network listener as stopMonitor would
                            if (duration >= 0 && (monitorStartTime + duration) < (System.currentTimeMillis() / 1000)) {
                                // The worker leaves on its own, but pingWorkerThread still refers
                                // to the dead thread. A later stopMonitor sees it is not alive and
                                // returns SUCCESS without unregistering again.
                                NetworkChangeMonitor.getInstance().unregister();
                                break;
                            }

                            // Sends sendCount probes spaced sendInterval apart, each waiting up to
                            // soTimeout, with the fixed bytes as payload. The result string
                            // carries the per-probe times.
                            String costTime = NativeManager.getInstance().ping(ip, "123456".getBytes(), sendCount, sendInterval, soTimeout);

                            // A usable result must contain both ";" and ".". Otherwise it is
                            // replaced by sendCount markers: "-10;" each if the raw text contains
                            // "-10", else "-1;". For example, a null result with sendCount 3
                            // becomes "-1;-1;-1;", and sendCount 0 gives an empty string.
                            if(costTime ==null || !costTime.contains(";") ||!costTime.contains(".")){
                                StringBuilder tempCostTime=new StringBuilder();
                                if (costTime != null && costTime.contains("-10")){
                                    for(int index=0;index<sendCount;index++){
                                        tempCostTime.append("-10;");
                                    }
                                } else {
                                    for(int index=0;index<sendCount;index++){
                                        tempCostTime.append("-1;");
                                    }
                                }


                                costTime = tempCostTime.toString();
                            }

                            long endTime = System.currentTimeMillis();

                            // These stay empty, so the cid, dbm, wifi and lbs keys are always
                            // reported as "".
                            String cid ="";
                            String dbm ="";
                            String wifi="";
                            String lbs ="";

                            if(vmpCallback!=null)
                            {
                                // Runs on the worker thread before the report is built, so a slow
                                // callback delays the report and shortens the sleep that follows.
                                vmpCallback.notifySystemInfo(costTime);
                            }

                            // msg is the worker's field, reused every round. Every key is first set to "", so
                            // each report carries the same key set even when a value is null.
                            msg.clear();
                            msg.put("ip","");
                            msg.put("rtt","");
                            msg.put("cid","");
                            msg.put("dbm","");
                            msg.put("wifi","");
                            msg.put("lbs","");
                            msg.put("monitorUuid","");
                            msg.put("qosEventId","");
                            msg.put("qosTag","");
                            msg.put("rttEventId","");
                            msg.put("hasIpQos","");
                            msg.put("hasDeviceQos","");
                            msg.put("netprottype","");
                            msg.put("netaccesstype","");
                            msg.put("netChange","");
                            msg.put("extendData","");



                            if(ip!=null) {
                                msg.put("ip",ip);
                            }
                            if(costTime!=null) {
                                msg.put("rtt",costTime);
                            }
                            if(cid!=null) {
                                msg.put("cid",cid);
                            }
                            if(dbm!=null) {
                                msg.put("dbm",dbm);
                            }
                            if(wifi!=null) {
                                msg.put("wifi",wifi);
                            }
                            if(lbs!=null) {
                                msg.put("lbs",lbs);
                            }
                            if(monitorEventId!=null) {
                                msg.put("monitorUuid",monitorEventId);
                            }
                            // QosService is queried again inside the branch, so the stored value
                            // comes from a second call.
                            if(QosService.getInstance().getQosEventId(ip)!=null) {
                                msg.put("qosEventId",QosService.getInstance().getQosEventId(ip));
                            }
                            if(QosService.getInstance().getQosEventTag()!=null) {
                                msg.put("qosTag",QosService.getInstance().getQosEventTag());
                            }
                            if(rttEventId!=null) {
                                msg.put("rttEventId",rttEventId);
                            }
                            if(String.valueOf(QosService.getInstance().isQosByIp(ip))!=null) {
                                msg.put("hasIpQos",String.valueOf(QosService.getInstance().isQosByIp(ip)));
                            }
                            if(String.valueOf(QosService.getInstance().isQosByDevice())!=null) {
                                msg.put("hasDeviceQos",String.valueOf(QosService.getInstance().isQosByDevice()));
                            }
                            if(TransceiverManager.getInstance().netprottype!=null) {
                                msg.put("netprottype",TransceiverManager.getInstance().netprottype);
                            }
                            if(TransceiverManager.getInstance().netaccesstype!=null) {
                                msg.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
                            }
                            // The window starts one second before the round began and ends after
                            // the ping. For beginTime 10,000 ms and a 300 ms ping it covers 9,000
                            // to 10,300 ms, so a switch just before the round is still attached.
                            if(NetworkChangeMonitor.getInstance().getNetworkChangeInfo(beginTime - 1000, endTime)!=null) {
                                msg.put("netChange",NetworkChangeMonitor.getInstance().getNetworkChangeInfo(beginTime - 1000, endTime));
                            }
                            if(extendData!=null) {
                                msg.put("extendData",extendData);
                            }


                            // The event name is "pingMonitor" or "qosEffectMonitor", depending on
                            // which public overload started the worker.
                            ReportBase.report(evnetName,msg);

                            // Keeps rounds about freq ms apart, counting the ping and report time.
                            // For freq 1000 and a 300 ms round the worker sleeps 700 ms. If a
                            // round takes freq or longer, the next round starts at once.
                            long sleepTime = freq - (System.currentTimeMillis() - beginTime);
                            if (sleepTime > 0) {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    // stopMonitor interrupts this sleep. The loop then sees
                                    // runningFlag false, or another worker, and exits.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }, "tranceiverPingMonitor");
                //启动监听网络切换
                NetworkChangeMonitor.getInstance().register();
                // The network monitor is registered before the worker starts so the first round's
                // window is covered; stopMonitor, or the worker when its duration runs out,
                // unregisters it.
                pingWorkerThread.start();
                // Reached only after both register and start succeed. An exception in either goes
                // to the catch below, which clears runningFlag.
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启成功");
            }

        } catch (Exception e) {
            // Clearing the flag makes any worker still running leave at its next check.
            runningFlag = false;
            LogUtil.e(TAG, String.format("[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启出现异常，error: %s", e.toString()));
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 关闭Ping系统打点监测任务
     */
    public int stopMonitor() {
        // Returns SUCCESS when there is nothing to stop, including a worker that ended on its own
        // duration and already unregistered the network monitor.
        if (pingWorkerThread == null || !pingWorkerThread.isAlive()) {
            LogUtil.i(TAG, "PingMonitor线程并没有被开启或者已经退出");
            return ErrorCode.SUCCESS.getKey();
        } else {
            // The flag is cleared before the interrupt, so the woken worker sees it false at the
            // loop check.
            runningFlag = false;
            try {
                pingWorkerThread.interrupt();
                // Even without the flag, the worker exits because it is no longer the thread this
                // field refers to.
                pingWorkerThread = null;
                //关闭监听网络切换
                NetworkChangeMonitor.getInstance().unregister();

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "PingMonitor关闭出现异常");
                // An exception here leaves runningFlag false, so the worker still stops at its
                // next check.
                return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            }
            LogUtil.i(TAG, "PingMonitor关闭成功");
            return ErrorCode.SUCCESS.getKey();
        }
    }


}
