/*
 * Holds the switch flags and per-feature settings from a JSON control document, filled in by
 * parseJson and read afterwards through getters. parseJson finds a "switch" object and a "config"
 * object and copies each switch that is present. It hands the qos and icmpConfig sections to
 * QosConfig and IcmpConfig, and their own parse results help decide the matching flags;
 * eventReportConfig goes to EventReportConfig whatever the switches say. Apart from
 * getSDKAvailable, the local tapd and sampling getters and the plain data getters, every getter
 * ANDs its flag with the master transceiver switch. Parsing changes this object in place, and a
 * switch whose key is absent keeps its earlier value.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig {

    private boolean      transceiver = false;
    private boolean      transceiverTask = false;
    private boolean      transceiverSignalpipe = false;
    private boolean      transceiverLocalTask = false;
    /**
     * The only switch that defaults to true. getLocalTapdAvailable returns it without the
     * transceiver gate, so it reads as enabled even when no config was ever parsed.
     */
    private boolean      transceiverLocalTapd = true;
    private boolean      transceiverLocalTaskShowToast = false;
    private boolean      transceiverLocalMonitor = false;
    private boolean      transceiverNetChange = false;
    private boolean      transceiverLocation = false;
    private boolean      transceiverStation = false;
    private boolean      transceiverDbm = false;
    private boolean      transceiverWifi = false;
    private boolean      transceiverTaskCache = false;
    private boolean      transceiverQos = false;
    private boolean      transceiverIcmpParams = false;
    private boolean      samplingEventReport = false;

    /**
     * parseJson appends to whatever these lists already hold. The getters hand out these same list
     * objects, so callers see, and can change, the live contents.
     */
    private ArrayList<String> localTaskFuncList = new ArrayList<String>();
    private ArrayList<String> localMonitorFuncList = new ArrayList<String>();
    private ArrayList<String> releaseTaskFuncList = new ArrayList<String>();

    /**
     * -1 is both the starting value and what parseJson stores when taskTaskConfig has no usable
     * delayTime.
     */
    private int          delayStartTime = -1;
    private long         taskStorageTime = 0;

    private final QosConfig qosCfg = new QosConfig();
    private final IcmpConfig icmpConfig = new IcmpConfig();

    private final EventReportConfig eventReportConfig = new EventReportConfig();

    /**
     * Returns true only when the whole document parses without a JSONException. On a non-zero ret,
     * or when neither layout matches, it returns false before any field is touched; an exception
     * partway through leaves every field assigned so far in place. Example:
     * {"ret":0,"data":{"switch":{"transceiver":true,"transceiverQos":true},"config":{"qos":{"qosType":"x"}}}}
     * sets transceiver, and QosConfig accepts its in-range defaults. transceiverQos then becomes
     * true and getQosConfig returns qosCfg.
     */
    public boolean parseJson(JSONObject jsonObj) {
        boolean result = false;
        try {
            JSONObject switchJsonObj;
            JSONObject configJsonObj;

            // 带ret字段的返回结构
            if (jsonObj.has("ret")) {
                int ret = jsonObj.getInt("ret");

                // 非正常返回
                if (ret != 0) {
                    return false;
                }

                // When ret is 0, data, switch and config are all required; if any one is missing,
                // the call throws and the method returns false.
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                switchJsonObj = dataJsonObj.getJSONObject("switch");
                configJsonObj = dataJsonObj.getJSONObject("config");
            } else if (jsonObj.has("switch") && jsonObj.has("config")){
                // 不带ret字段的返回结构
                switchJsonObj = jsonObj.getJSONObject("switch");
                configJsonObj = jsonObj.getJSONObject("config");
            } else {
                LogUtil.e("TGPATask", "tgpacloud has no ret or switch,parse error");
                return false;
            }

            // 解析开关配置
            if (switchJsonObj.has("transceiver")) {
                // Each switch is overwritten only when its key is present, so a key that is left
                // out keeps its earlier or default value.
                transceiver = switchJsonObj.getBoolean("transceiver");
            }

            if (switchJsonObj.has("transceiverTask")) {
                transceiverTask = switchJsonObj.getBoolean("transceiverTask");
            }

            if (switchJsonObj.has("transceiverSignalpipe")) {
                transceiverSignalpipe = switchJsonObj.getBoolean("transceiverSignalpipe");
            }

            if (switchJsonObj.has("transceiverLocalTask")) {
                transceiverLocalTask = switchJsonObj.getBoolean("transceiverLocalTask");
            }

            if (switchJsonObj.has("transceiverLocalTapd")) {
                transceiverLocalTapd = switchJsonObj.getBoolean("transceiverLocalTapd");
            }

            if (switchJsonObj.has("transceiverLocalTaskShowToast")) {
                transceiverLocalTaskShowToast = switchJsonObj.getBoolean("transceiverLocalTaskShowToast");
            }

            if (switchJsonObj.has("transceiverLocalMonitor")) {
                transceiverLocalMonitor = switchJsonObj.getBoolean("transceiverLocalMonitor");
            }

            if (switchJsonObj.has("transceiverNetChange")) {
                transceiverNetChange = switchJsonObj.getBoolean("transceiverNetChange");
            }

            if (switchJsonObj.has("transceiverLocation")) {
                transceiverLocation = switchJsonObj.getBoolean("transceiverLocation");
            }

            if (switchJsonObj.has("transceiverStation")) {
                transceiverStation = switchJsonObj.getBoolean("transceiverStation");
            }

            if (switchJsonObj.has("transceiverDbm")) {
                transceiverDbm = switchJsonObj.getBoolean("transceiverDbm");
            }

            if (switchJsonObj.has("transceiverWifi")) {
                transceiverWifi = switchJsonObj.getBoolean("transceiverWifi");
            }

            if(switchJsonObj.has("samplingEventReport")) {
                samplingEventReport = switchJsonObj.getBoolean("samplingEventReport");
            }

            // 如果发现配置了qos，就解析
            if (switchJsonObj.has("transceiverQos") && configJsonObj.has("qos")) {
                // qosCfg.parseJson runs first and updates qosCfg even when the switch is false. If
                // it rejects the section, the && short-circuits and the flag becomes false
                // whatever the switch says.
                JSONObject qosConfigObj = configJsonObj.getJSONObject("qos");
                transceiverQos = qosCfg.parseJson(qosConfigObj) && switchJsonObj.getBoolean("transceiverQos");
            }

            // 如果使用了taskCache
            if (switchJsonObj.has("transceiverTaskCache") && configJsonObj.has("taskCache")) {
                // A missing taskStorageTime throws here, before the flag is set, and the whole
                // parse returns false. Like QoS, this flag takes the switch value.
                JSONObject taskStorageTimeConfigObj = configJsonObj.getJSONObject("taskCache");
                taskStorageTime = taskStorageTimeConfigObj.getLong("taskStorageTime");
                transceiverTaskCache = switchJsonObj.getBoolean("transceiverTaskCache");
            }

            // 如果使用了taskTask
            if (switchJsonObj.has("transceiverTask") && configJsonObj.has("taskTaskConfig")) {
                // The gate is the presence of the transceiverTask key, not its value, so the func
                // list and delay are read even when the switch is false; getTaskAvailable applies
                // the value later.
                JSONObject taskTaskConfig = configJsonObj.getJSONObject("taskTaskConfig");

                JSONArray funcArray = taskTaskConfig.getJSONArray("func");
                for(int i = 0; i < funcArray.length(); i ++){
                    releaseTaskFuncList.add(funcArray.getString(i));
                }
                // 可以配置启动任务的延迟时间
                delayStartTime = taskTaskConfig.optInt("delayTime",-1);
            }

            // 如果使用了taskLocalTask
            if (switchJsonObj.has("transceiverLocalTask") && configJsonObj.has("taskLocalTaskConfig")) {
                // Same key-presence gate as the task list above; entries are added after any left
                // from an earlier parse.
                JSONObject taskLocalTaskConfig = configJsonObj.getJSONObject("taskLocalTaskConfig");
                JSONArray funcArray = taskLocalTaskConfig.getJSONArray("func");
                for (int i = 0; i < funcArray.length(); i++) {
                    localTaskFuncList.add(funcArray.getString(i));
                }

            }

            // 如果使用了taskLocalMonitorConfig
            if (switchJsonObj.has("transceiverLocalMonitor") && configJsonObj.has("taskLocalMonitorConfig")) {
                JSONObject taskLocalMonitorConfig = configJsonObj.getJSONObject("taskLocalMonitorConfig");
                JSONArray funcArray = taskLocalMonitorConfig.getJSONArray("func");
                for (int i = 0; i < funcArray.length(); i++) {
                    localMonitorFuncList.add(funcArray.getString(i));
                }
            }

            // 如果使用了icmp perf
            if (switchJsonObj.has("transceiverIcmpParams") && configJsonObj.has("icmpConfig")){
                JSONObject icmpConfigObj = configJsonObj.getJSONObject("icmpConfig");
                // Same pattern as QoS: icmpConfig is parsed first, and the flag is true only if
                // that parse succeeds and the switch is true.
                transceiverIcmpParams = icmpConfig.parseJson(icmpConfigObj) && switchJsonObj.getBoolean("transceiverIcmpParams");
            }

            // 如果使用了吐日志
            if (configJsonObj.has("eventReportConfig")) {
                // eventReportConfig is read whenever it is present; no switch gates it.
                JSONObject eventReportConfigObj = configJsonObj.getJSONObject("eventReportConfig");
                eventReportConfig.parse(eventReportConfigObj);
            }
            result = true;
        } catch (JSONException e) {
            LogUtil.e("TGPATask", e.toString());
        }

        return result;
    }

    public boolean getSDKAvailable() {
        return transceiver;
    }

    /**
     * Each feature getter from here on needs the master transceiver switch as well as its own
     * flag. Show-toast also needs the local task flag.
     */
    public boolean getTaskAvailable() {
        return transceiver && transceiverTask;
    }

    public boolean getSignalpipeAvailable() {
        return transceiver && transceiverSignalpipe;
    }

    public boolean getLocalTaskAvailable() {
        return transceiver && transceiverLocalTask;
    }

    public boolean getLocalTapdAvailable() {
        return transceiverLocalTapd;
    }

    public boolean getLocalTaskShowToastAvailable() {
        return transceiver && transceiverLocalTask && transceiverLocalTaskShowToast;
    }

    public boolean getLocalMonitorAvailable() {
        return transceiver && transceiverLocalMonitor;
    }

    public boolean getNetChangeAvailable() {
        return transceiver && transceiverNetChange;
    }

    public boolean getLocationAvailable() {
        return transceiver && transceiverLocation;
    }

    public boolean getStationAvailable() {
        return transceiver && transceiverStation;
    }

    public boolean getDbmAvailable() {
        return transceiver && transceiverDbm;
    }

    public boolean getWifiAvailable() {
        return transceiver && transceiverWifi;
    }

    public boolean getTaskCacheAvailable() {
        return transceiver && transceiverTaskCache;
    }

    public long getTaskStorageTime(){
        return taskStorageTime;
    }

    public ArrayList<String> getReleaseTaskFuncList(){
        return releaseTaskFuncList;
    }

    public ArrayList<String> getLocalMonitorFuncList() {
        return localMonitorFuncList;
    }

    public ArrayList<String> getLocalTaskFuncList() {
        return localTaskFuncList;
    }

    public int getDelayStartTime(){
        return delayStartTime;
    }

    public boolean getQosAvailable() {
        return transceiver && transceiverQos;
    }

    public boolean getSamplingEventReport(){
        return samplingEventReport;
    }

    public QosConfig getQosConfig() {
        // Returns null unless both switches are on. After a rejected qos section transceiverQos is
        // false, so callers must check for null.
        return transceiver && transceiverQos ? qosCfg : null;
    }

    public IcmpConfig getIcmpConfig(){
        return (transceiver && transceiverIcmpParams) ? icmpConfig : null;
    }

    public EventReportConfig getEventReportConfig() {
        return eventReportConfig;
    }
}
