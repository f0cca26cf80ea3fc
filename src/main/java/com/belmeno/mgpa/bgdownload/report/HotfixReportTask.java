/*
 * Sends one analytics event to the download server on an AsyncTask background thread. The event
 * data string is AES-encrypted with the shared key held by PreDownloadReporter, wrapped in a JSON
 * envelope with fixed SDK fields, and POSTed as JSON. The event name chooses both the route and
 * the names of the envelope fields. Every exception is caught and logged, so the task always
 * returns null and reports no outcome to its caller.
 */
package com.belmeno.mgpa.bgdownload.report;

import android.os.AsyncTask;
import android.util.Log;

import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;

import org.json.JSONObject;

public class HotfixReportTask extends AsyncTask<Void, Void, Void> {

    private String event_name;
    private String event_data;

    public HotfixReportTask(String event_name, String event_data) {
        this.event_name = event_name;
        this.event_data = event_data;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // A null name or null data skips the request and only logs an error; nothing is
            // retried.
            if(event_name != null && event_data != null) {
                LogUtil.debug("event_name: %s , event_data: %s", event_name, event_data);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("accept", "application/json");

                // Reading PreDownloadReporter.aesKey triggers that class's static initializer if
                // it has not run yet, so the key exists before encryption.
                String encryptedEventData = AESUtil.encryptToBase64(event_data, PreDownloadReporter.aesKey);

                JSONObject dataJson = new JSONObject();
                dataJson.put("event_name", event_name);
                dataJson.put("event_time", DateUtil.getCurrentTimeStamp());
                dataJson.put("sdk_type", "mgpa");
                dataJson.put("sdk_tag", "Android");
                dataJson.put("version_name", "4.0.0.8");
                dataJson.put("version_code", String.valueOf(401));

                String reportRoute;

                // The hotfix event goes to the v3 route with encrypted_key and encrypted_data
                // fields; any other name goes to the predown route with key and event_data. Both
                // carry the RSA-encrypted copy of the same AES key beside the ciphertext.
                if(event_name.equals("TGPA_IN_GAME_HOTFIX")) {
                    reportRoute = "/task/pd_data_report_v3";
                    dataJson.put("encrypted_key", PreDownloadReporter.encryptedAesKey);
                    dataJson.put("encrypted_data", encryptedEventData);
                }else{
                    reportRoute = "/predown/pd_data_report";
                    dataJson.put("key", PreDownloadReporter.encryptedAesKey);
                    dataJson.put("event_data", encryptedEventData);
                }

                String request_data = dataJson.toString();

                Log.d("MGPA_PD_SimpleReport", "[reportRoute]: " + reportRoute);
                // The full URL is the environment's server base followed by the route chosen
                // above.
                String reportUrl = DownloadEnv.getServerUrl() + reportRoute;

                String result = HttpsUtil.post(reportUrl, request_data, headers);
                // String.valueOf keeps a null response printable as the text null.
                LogUtil.debug("simple report finished. report url: %s ,response data: %s .", reportUrl, String.valueOf(result));
            } else{
                LogUtil.error("report failed! ple check event_name/event_data!");
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            LogUtil.error("simple report report data exception, ple check iv!");
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error("simple report report data failed, ple check network!");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("simple report report data exception, ple check!");
        }

        return null;
    }
}
