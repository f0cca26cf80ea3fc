/*
 * Fetches a cloud config by POSTing a JSON description of the game and device to the configured
 * server plus the type's path. The request runs on a new thread named "MGPA_CloudConfig", so the
 * caller never blocks. The filter is always called with the outcome: success with the reply text,
 * or a network error with null. Its boolean verdict is only logged. ConfigParser also reads
 * getDomain to build the report URL.
 */
package com.belmeno.mgpa.cloud;

import android.os.Build;

import com.belmeno.mgpa.BuildConfig;
import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.config.ConfigManager;
import com.belmeno.mgpa.config2.ReportFilter;
import com.belmeno.mgpa.report.ResultCode;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Downloads one of the SDK's configs from its server on a thread of its own and hands the answer
 * to a ReportFilter, which decides whether the config is taken.
 */
public class CloudConfigRequest {
    /** The INI config's key for the SDK's server, e.g. "https://host:port". */
    public static final String DOMAIN_KEY = AppConfig.FILE_PREFIX + "_DOMAIN";

    public enum ConfigType {
        CloudContrl("/cloudctrl/vmp_cloud_ctrl");

        private final String path;

        ConfigType(String path) {
            this.path = path;
        }
    }

    private final ConfigType type;

    public CloudConfigRequest(ConfigType type) {
        this.type = type;
    }

    /** The SDK's server from the INI config, "" when it names none. */
    public static String getDomain() {
        String domain = ConfigManager.getInstance().getString(DOMAIN_KEY);
        // A missing key yields "" rather than null, so callers can concatenate without a check;
        // trimming keeps stray spaces from the INI value out of the URL.
        return domain == null ? "" : domain.trim();
    }

    /**
     * A network failure reaches the filter as VMP_NETWORK_ERROR with null data; a server answer
     * as VMP_SUCCESS with its text.
     */
    public void download(final ReportFilter filter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built on the worker thread, so the domain is read when the request runs, not
                // when download is called.
                String url = getDomain() + type.path;
                ResultCode code;
                String data = null;
                try {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    // Any exception, from building the body or from the post, lands in the catch,
                    // which leaves data null and sets VMP_NETWORK_ERROR.
                    data = HttpsUtil.post(url, requestBody(), headers);
                    code = ResultCode.VMP_SUCCESS;
                } catch (Exception e) {
                    LogUtil.error("download config from %s failed: %s", url, e.getMessage());
                    code = ResultCode.VMP_NETWORK_ERROR;
                }
                // The filter runs on this worker thread, not on the thread that called download.
                boolean taken = filter.accept(code, data);
                LogUtil.debug("config %s %s.", type.name(), taken ? "taken" : "rejected");
            }
        }, "MGPA_CloudConfig").start();
    }

    /**
     * Declared to throw because JSONObject.put throws JSONException; download treats that failure
     * as a network error too.
     */
    private static String requestBody() throws Exception {
        JSONObject body = new JSONObject();
        body.put("pkg_name", AppUtil.getGamePackageName());
        body.put("pkg_version", AppUtil.getAPPVersionName());
        body.put("sdk_version", BuildConfig.VERSION_NAME);
        body.put("manufacturer", DeviceUtil.getProductManufacture());
        body.put("model", DeviceUtil.getProductModel());
        body.put("os_version", Build.VERSION.RELEASE);
        return body.toString();
    }
}
