/*
 * Applies one cloud config reply to the SDK in a fixed order. It checks the server's ret code,
 * replaces the switches, rebuilds every config in the holder from fresh parser objects, then
 * restarts reporting and the SDK's features. Invalid JSON or a missing "data", "switch" or
 * "config" object returns VMP_PARSE_ERROR. Those objects are read before the first write, so such
 * a reply changes nothing. Each sub-config is optional: a missing or unloadable section sets its
 * holder field to null. Scenes and vendor names are the exception and always get a fresh object.
 */
package com.belmeno.mgpa.cloud;

import com.belmeno.mgpa.MGPASdk;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.DataForwardConfig;
import com.belmeno.mgpa.config2.LimitKeyConfig;
import com.belmeno.mgpa.config2.PreDownloadConfig2;
import com.belmeno.mgpa.config2.RecordConfig;
import com.belmeno.mgpa.config2.ReportConfig;
import com.belmeno.mgpa.config2.SceneConfig;
import com.belmeno.mgpa.config2.SceneTransformConfig;
import com.belmeno.mgpa.config2.SspChannelConfig;
import com.belmeno.mgpa.config2.ThreadAffinityConfig;
import com.belmeno.mgpa.config2.VendorChannelConfig;
import com.belmeno.mgpa.config2.VersionConfig;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.ResultCode;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the server's cloud config, {"ret":0,"data":{"switch":{...},"config":{...}}}: the switches
 * go to CloudCtrl and the holder's switches, each config through its config2 parser to the
 * holder (a config that does not load leaves null), and the event report config to Reporter.
 */
public class ConfigParser {

    public ResultCode parse(String data) {
        try {
            JSONObject root = new JSONObject(data);
            // A reply without ret counts as -1, so it is refused like any nonzero ret:
            // VMP_SERVER_ERROR is returned and nothing is applied.
            if (root.optInt("ret", -1) != 0) {
                LogUtil.error("cloud config refused by server: %s", root.optString("msg"));
                return ResultCode.VMP_SERVER_ERROR;
            }
            JSONObject body = root.getJSONObject("data");
            JSONObject switches = body.getJSONObject("switch");
            JSONObject config = body.getJSONObject("config");

            // The switches go to CloudCtrl first, so the router and feature flags it derives are
            // in place before the configs and features below start.
            CloudCtrl.update(switches);
            ConfigManager holder = ConfigManager.getInstance();
            // optBoolean makes an absent switch false, which clears a switch that an earlier reply
            // had turned on.
            holder.oaidEnabled = switches.optBoolean("oaid");
            holder.screenRecordEnabled = switches.optBoolean("screenRecord");
            holder.thermalMonitorEnabled = switches.optBoolean("thermalMonitor");

            ReportConfig reportConfig = new ReportConfig();
            // One ReportConfig serves both names, and a failed load nulls both together, so the
            // two fields never disagree.
            holder.reportConfig = holder.latencyConfig =
                    reportConfig.load(config.optJSONObject("reportConfig")) ? reportConfig : null;
            SceneConfig sceneConfig = new SceneConfig();
            // The load result is ignored; with no section the defaults, start on PLAYING and stop
            // on MAIN_UI, still apply.
            sceneConfig.load(config.optJSONObject("sceneConfig"));
            holder.sceneConfig = sceneConfig;
            DataForwardConfig forwardConfig = new DataForwardConfig();
            // Each parser object is new and empty, so nothing from an earlier reply leaks into
            // this one.
            holder.dataForwardConfig = forwardConfig.load(config.optJSONArray("dataForwardKeys")) ? forwardConfig : null;
            VersionConfig versionConfig = new VersionConfig();
            holder.versionConfig = versionConfig.load(config.optJSONObject("versionProperty")) ? versionConfig : null;
            RecordConfig recordConfig = new RecordConfig();
            holder.screenRecordConfig = recordConfig.load(config.optJSONObject("recordConfig")) ? recordConfig : null;
            VendorChannelConfig vendorNames = new VendorChannelConfig();
            vendorNames.load(config.optJSONArray("vendorChannel"));
            holder.vendorNames = vendorNames;
            ThreadAffinityConfig affinityConfig = new ThreadAffinityConfig();
            holder.threadAffinityConfig = affinityConfig.load(config.optJSONObject("threadAffinityConfig")) ? affinityConfig : null;
            LimitKeyConfig sspFilter = new LimitKeyConfig();
            holder.sspFilter = sspFilter.load(config.optJSONObject("limitKey")) ? sspFilter : null;
            SceneTransformConfig sceneTransformer = new SceneTransformConfig();
            holder.sceneTransformer = sceneTransformer.load(config.optJSONObject("sceneTransformer")) ? sceneTransformer : null;
            PreDownloadConfig2 preDownloadConfig = new PreDownloadConfig2();
            // As with the report config, both pre-download names get the same object or both get
            // null.
            holder.preDownloadConfig = holder.bgPreDownload =
                    preDownloadConfig.load(config.optJSONObject("preDownloadConfig")) ? preDownloadConfig : null;
            // Turns channels on as a side effect; nothing is stored in the holder.
            new SspChannelConfig().enableChannels(config.optJSONArray("sspChannelOpen"));
            holder.netLatencyOptScene = config.optString("netLatencyOptScene", null);
            // A missing value keeps the current interval (5000 ms until a reply sets one) and, on
            // the next line, the current prefix, rather than resetting them.
            holder.watchInterval = config.optInt("watchInterval", holder.watchInterval);
            CloudCtrl.latencyPrefix = config.optString("latencyPrefix", CloudCtrl.latencyPrefix);

            // The shared default event report config is updated in place with this reply's section
            // and its sampling switch.
            EventReportConfig eventReportConfig = EventReportConfig.getDefault();
            eventReportConfig.parse(config.optJSONObject("eventReportConfig"));
            eventReportConfig.setSamplingEventReport(switches.optBoolean("samplingEventReport"));
            // Reports go to the same server as the config request, plus the default report path.
            Reporter.init(CloudConfigRequest.getDomain() + Reporter.URL_DEFAULT_REPORT, eventReportConfig,
                    Reporter.isInternational(), Reporter.getProxyFullClassName());
            // Features start only after every holder field above is set, so they read this reply's
            // values.
            MGPASdk.startFeatures();
            return ResultCode.VMP_SUCCESS;
        } catch (JSONException e) {
            LogUtil.error("parse cloud config failed: %s", e.getMessage());
            return ResultCode.VMP_PARSE_ERROR;
        }
    }
}
