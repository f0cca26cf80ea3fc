/*
 * Routes named events to one of two reporting engines, driven by static configuration that init
 * stores once. init saves the report config, the international flag and the proxy class name, then
 * initializes MGPAReporter with the URL. report first asks disAllowedReport whether the event may
 * be sent, then looks up the event's engine code and dispatches to MGPAReporter for "1" or
 * TDMReport for "2". Until init supplies a non-null config, every report is dropped because the
 * config check fails.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.report.impl.mgpa.MGPAReporter;
import com.belmeno.mgpa.report.impl.tdm.TDMReport;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.HashMap;

/**
 * [上报模块]
 * 功能:
 * 1. MGPA的各类事件上报
 */
public class Reporter {
    public static final String TAG = "[MGPA_Reporter]";

    /**
     * 选用TDM上报组件.
     */
    public static final String TYPE_TDM = "2";
    /**
     * 选用MGPA自研的上报组件.
     */
    public static final String TYPE_MGPA = "1";
    /**
     * MGPA上报 URL.
     */
    public static final String URL_DEFAULT_REPORT = "/stat/log_report";
    /**
     * Reporter模块是否初始化.
     */
    private static volatile boolean hadInit = false;
    /**
     * 上报配置.
     */
    private static volatile EventReportConfig sEventReportConfig;
    /**
     * 是否为国际版上报.
     */
    private static boolean sIsInternational = false;

    private static String sProxyFullClassName = "";

    /**
     * Whether the event is disallowed to be reported.
     *
     * @param eventName String. The name of report event.
     * @return true if the config is missing or the event is not allowed while sampling.
     */
    private static boolean disAllowedReport(String eventName) {
        // Starts as allowed, so if a config getter throws, the exception is swallowed and the
        // event still goes through.
        boolean bDisAllowed = false;
        try {
            if (sEventReportConfig == null || sEventReportConfig.getAllowedReportKeys() == null) {
                LogUtil.e(TAG, "[disAllowedReport]: EventReport Config is null.");
                bDisAllowed = true;
            } else {
                // Only sampling mode restricts by key: with sampling on and allowed keys {"a"},
                // "a" passes and "b" is blocked; with sampling off, every event passes.
                if (sEventReportConfig.isSamplingEventReport()) {
                    bDisAllowed = !sEventReportConfig.getAllowedReportKeys().contains(eventName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bDisAllowed;
    }

    public static String getProxyFullClassName() {
        return sProxyFullClassName;
    }

    /**
     * ReportSdk上报模块是否初始化.
     *
     * @return boolean
     */
    public static boolean hadInit() {
        return hadInit;
    }

    /**
     * 初始化上报模块.
     *
     * @param url 上报地址
     */
    public synchronized static void init(String url, EventReportConfig eventReportConfig,
            boolean isInternational, String proxyFullClassName) {
        // Null config and empty URL are only logged and init still completes, but a null config
        // makes every later report be dropped.
        if (eventReportConfig == null) {
            LogUtil.e(TAG, "[init]: EventReportConfig is null.");
        }
        if (StringUtil.isEmpty(url)) {
            LogUtil.e(TAG, "[init]: url is null.");
        }
        sEventReportConfig = eventReportConfig;
        sIsInternational = isInternational;
        sProxyFullClassName = proxyFullClassName;
        MGPAReporter.init(url);

        // hadInit is volatile and written after the other fields, so a thread that sees it true
        // also sees the stored settings.
        hadInit = true;
        LogUtil.d(TAG, "[Reporter|init]: Reporter module init finish.");
    }

    /**
     * 上报类型.
     *
     * @return boolean
     */
    public static boolean isInternational() {
        return sIsInternational;
    }

    public static void report(BeaconEvent beaconEvent, HashMap<String, String> additParams) {
        if (beaconEvent == null) {
            LogUtil.e(TAG, "[report]: event is null!");
            return;
        }
        // The event's value, not the object itself, is the name used for filtering and engine
        // lookup.
        String realName = beaconEvent.getValue();
        report(realName, additParams);
    }

    public static void report(String eventName, HashMap<String, String> additParams) {
        try {
            if (disAllowedReport(eventName)) {
                LogUtil.debug("[report]: eventName: [%s] is disallowed to be reported.", eventName);
                return;
            }
            // 获取当前事件对应的上报引擎Key.
            String curEngineType = "";
            if (sEventReportConfig != null && sEventReportConfig.getKey2Engine() != null) {
                // An unmapped event leaves null here, which matches neither engine constant and
                // falls through to the ignore branch.
                curEngineType = sEventReportConfig.getKey2Engine().get(eventName);
            }

            // 按配置的上报引擎分发
            if (TYPE_MGPA.equals(curEngineType)) {
                MGPAReporter.report(eventName, additParams);
            } else if (TYPE_TDM.equals(curEngineType)) {
                TDMReport.getInstance().reportNow(eventName, additParams);
            } else {
                LogUtil.debug("[report]: eventName: %s is not config report channel, ignore.", eventName);
            }
        } catch (Exception ex) {
            // Exceptions from filtering or either engine are swallowed, so callers never see a
            // reporting failure.
            ex.printStackTrace();
        }
    }
}
