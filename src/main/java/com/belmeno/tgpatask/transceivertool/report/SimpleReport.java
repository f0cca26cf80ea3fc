/*
 * Posts one event as JSON to the configured host's task/report_data path, encrypting the event
 * data with a fresh random key that is itself RSA-encrypted with an embedded public key.
 * reportDataRealTime drives the attempts and sleeps between failures, and each attempt builds a
 * new key and request. An attempt succeeds only when the response JSON holds code 0.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SimpleReport {
    private static final String TAG = "TGPATask";
    /**
     * Runs on the calling thread and can block it. If every attempt fails, at times 10 the break
     * test (times > 10) is false, so it sleeps, the loop test 10 <= 10 holds, attempt 11 runs, and
     * then the break fires: at most 11 attempts and 10 sleeps of 5 seconds.
     */
    public static void reportDataRealTime(final String eventname, final Map<String, String> eventdata) {
        boolean reportResult = false;
        int times = 0;
        do {
            ++times;
            Log.w(TAG, "simple report try times: " + times);
            reportResult = tryReportEncryptDataRealTime(eventname, eventdata);
            if (reportResult || times > 10) {
                break;
            }
            //report failed, sleep for a while to continue.
            SystemClock.sleep(5 * 1000);


        } while (times <= 10);

        Log.i(TAG, "simple report over. try total times: " + times + " , result: " + reportResult);
    }

    private static boolean tryReportDataRealTime(final String eventname, final Map<String, String> eventdata) {
        boolean result = false;
        try {
            LogUtil.d(TAG, "event_name: " + eventname + " , event_data: " + eventdata);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject eventDataObj = new JSONObject(eventdata);

            JSONObject eventObj = new JSONObject();
            eventObj.put("event_name", eventname);
            eventObj.put("event_data", eventDataObj);
            eventObj.put("event_time", df.format(new Date()));
            eventObj.put("sdk_type", "task");
            eventObj.put("sdk_tag", "Android");
            eventObj.put("version_name", ConfigConsts.VERSION);
            eventObj.put("version_code", String.valueOf(ConfigConsts.VERSIONCODE));

            String jsonData = eventObj.toString();
            String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");
            LogUtil.d(TAG, "simple report url: " + url + " , event json data: " + jsonData);

            HttpUtil httpClient = new HttpUtil();
            String response = httpClient.post(url, jsonData);

            LogUtil.i(TAG, "simple report over. response data: " + response);
            JSONObject resJSONObj = new JSONObject(response);
            if (resJSONObj.has("code") && resJSONObj.getInt("code") == 0) {
                result = true;
                Log.i(TAG, "simple report success.");
            }
            else {
                Log.w(TAG, "simple report failed.");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "simple report report data exception, ple check!");
        }
        return result;
    }

    /**
     * Each of the 32 characters is drawn uniformly by SecureRandom from 36 lowercase letters and
     * digits, giving 36^32 possible keys.
     */
    private static String prepareReportKey() {
        String base = "0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        int SIZE = 32;
        StringBuilder sb = new StringBuilder( SIZE );
        int baseLength = base.length();
        for( int i = 0; i < SIZE; i++ ) {
            int number = random.nextInt( baseLength );
            sb.append( base.charAt( number ));
        }
        return sb.toString();
    }

    private static String getPubKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
    }

    /**
     * Returns false instead of throwing: any exception, from encryption, the HTTP post or response
     * parsing, is caught, so the caller only sees success or failure.
     */
    private static boolean tryReportEncryptDataRealTime(final String eventname, final Map<String, String> eventdata) {
        boolean result = false;
        try {
            LogUtil.d(TAG, "event_name: " + eventname + " , event_data: " + eventdata);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject eventDataObj = new JSONObject(eventdata);

            // A new key is made per call, so every retry sends a differently encrypted body.
            String key = prepareReportKey();
            String encrypted_key = RSAUtil.encrypt(key, getPubKey());

            JSONObject eventObj = new JSONObject();
            eventObj.put("event_name", eventname);
            eventObj.put("encrypted_key", encrypted_key);
            // Only event_data is encrypted; the name, time and version fields stay readable in the
            // outer JSON.
            eventObj.put("event_data", AESUtil.encryptToBase64(eventDataObj.toString(), key));
            eventObj.put("event_time", df.format(new Date()));
            eventObj.put("sdk_type", "task");
            eventObj.put("sdk_tag", "Android");
            eventObj.put("version_name", ConfigConsts.VERSION);
            eventObj.put("version_code", String.valueOf(ConfigConsts.VERSIONCODE));

            String jsonData = eventObj.toString();
            String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");
            LogUtil.d(TAG, "simple report url: " + url + " , event json data: " + jsonData);

            HttpUtil httpClient = new HttpUtil();
            String response = httpClient.post(url, jsonData);

            LogUtil.i(TAG, "simple report over. response data: " + response);
            // A response that is not a JSON object throws here, and the catch turns that into
            // false, which the caller retries.
            JSONObject resJSONObj = new JSONObject(response);
            // A missing or non-zero code counts as failure and leads to another attempt.
            if (resJSONObj.has("code") && resJSONObj.getInt("code") == 0) {
                result = true;
                Log.i(TAG, "simple report success.");
            }
            else {
                Log.w(TAG, "simple report failed.");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "simple report report data exception, ple check!");
        }
        return result;
    }
}
