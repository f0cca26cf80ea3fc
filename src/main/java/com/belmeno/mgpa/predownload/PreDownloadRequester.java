/*
 * Builds a signed JSON request to the job server and posts it on the calling thread. init must run
 * first to set the app id and key that every request signs with. A failure while building or
 * posting calls onFailure and returns. onResponse runs outside the try, so an exception thrown by
 * it reaches the caller instead of onFailure.
 */
package com.belmeno.mgpa.predownload;

import android.content.Context;

import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The job server's client: asks {@value #ROUTE} of the pre-download server for the files to
 * pre-download for the given games ("sdk_download"), or for one named task ("task_download").
 * The request is JSON: app_id, type, games, token, task_name, timestamp (seconds) and sign, the
 * md5 of app_id + app_key + timestamp. The call blocks; the callback gets the answer's text or
 * the failure.
 */
public class PreDownloadRequester {
    private static final String TAG = "MGPA-PreDownloadRequester";
    public static final String ROUTE = "/predown/pd_pkg_list";
    /**
     * volatile so that values set by init on one thread are seen by requests made on another.
     */
    private static volatile String sAppId = "";
    private static volatile String sAppKey = "";

    public static void init(String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
    }

    public static void request(Context context, String type, List<String> games, String token, RequestCallback callback) {
        // Same as the full form with an empty task name.
        request(context, type, games, token, "", callback);
    }

    public static void request(Context context, String type, List<String> games, String token, String taskName,
            RequestCallback callback) {
        String response;
        try {
            // Seconds, not milliseconds; the same value goes into both the body and the signed
            // text.
            long timestamp = System.currentTimeMillis() / 1000L;
            JSONObject body = new JSONObject();
            body.put("app_id", sAppId);
            body.put("type", type);
            body.put("games", new JSONArray(games));
            // A null token or task name is sent as the empty string, so both keys are always
            // present.
            body.put("token", token == null ? "" : token);
            body.put("task_name", taskName == null ? "" : taskName);
            body.put("timestamp", timestamp);
            // Worked example: app_id "a1", app_key "k" and timestamp 100 give the md5 of "a1k100".
            body.put("sign", md5(sAppId + sAppKey + timestamp));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            String url = DownloadEnv.getServerUrl() + ROUTE;
            LogUtil.d(TAG, "[request]: " + url + " " + type + " " + games);
            response = HttpsUtil.post(url, body.toString(), headers);
        } catch (Exception e) {
            LogUtil.e(TAG, "[request]: " + e);
            callback.onFailure(e);
            return;
        }
        callback.onResponse(response);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads with leading zeros, so a
        // digest that starts with a zero byte still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
