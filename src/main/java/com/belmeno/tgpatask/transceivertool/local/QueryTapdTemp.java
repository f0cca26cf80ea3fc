/*
 * Queries a remote service for tapd templates on a background thread and hands the outcome to the
 * game's callback. exceuteLocalTask checks the parameter map with checkParam, builds the request
 * URL from the configured host, and queues an AsyncTask on the cached executor. It returns the
 * check code at once, not the query result. The task wraps the parameters in JSON and encrypts
 * them with a fresh AES key, which is itself RSA-encrypted. It posts them up to three times until
 * a reply carries the success code, and keeps that reply in responseData. Whatever happens, run's
 * finally block times the task, logs it and calls reportTaskExecuteResult2Game.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTapdTemp implements ILocalTask {

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {

        // A failed check returns its error code without queuing anything, so the callback is never
        // called for rejected input.
        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {

            String hostPath = "https://" + String.format("%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/query_tapd_template");

            AsyncTask asyncTask = new AsyncTask(hostPath, extraData, uuid, callback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

            paramCode = ErrorCode.SUCCESS.getKey();
        }

        return paramCode;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {

        // Only testerName is required and its value is not read here; the whole map is later
        // serialised into the request.
        int retCode = ErrorCode.SUCCESS.getKey();

        // The application context must be set by initialisation before any task runs; the toast
        // step also uses it.
        if (TransceiverManager.getInstance().getAppContext() == null) {

            LogUtil.e("TGPATask", "please init first");
            retCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();

        } else if (extraData.get("testerName") == null) {

            LogUtil.e("TGPATask", "param field is not matched! ple check testerName!");
            retCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        return retCode;
    }

    /**
     * Runs one query. Its fields hold the result, the last server reply and the encrypted request
     * map, which run, the retry loop and the report step all share. exceuteLocalTask creates a new
     * instance per call, so separate queries do not share this state.
     */
    private static class AsyncTask implements Runnable {

        private String urlPath;
        private LocalTaskParam localParam;
        private String uuid;
        /**
         * Assigned on every path through run's try and catch, so it is non-null when the finally
         * block logs and reports it.
         */
        private LocalTaskResult taskExecuteResult;
        private long taskExecuteTime = 0;
        private VmpCallback callback;
        /**
         * Reused across retries; each attempt overwrites both entries with newly encrypted values.
         */
        private HashMap<String, String> paramEncrypt = new HashMap<>();
        /**
         * Last raw reply. It is cleared before each attempt, and after a success the report step
         * reads its data field again.
         */
        private String responseData;

        public AsyncTask(String urlPaths, LocalTaskParam param, String uuids, VmpCallback callback) {
            this.urlPath = urlPaths;
            this.localParam = param;
            this.uuid = uuids;
            this.callback = callback;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            try {

                // A failed query is returned rather than thrown, so it skips the success result
                // but still reaches the finally block.
                LocalTaskResult ret = getTempsFromCos();
                if (ret.errorCode != ErrorCode.SUCCESS) {
                    taskExecuteResult = ret;
                    return;
                }
                LogUtil.d("TGPATask", "pass parameters to cos success!");

                taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd template query task successfully!");

            } catch (Exception e) {
                // Any exception becomes ERROR_TASK_FAIL_UNKNOWN, with the exception text as its
                // description. This includes a NumberFormatException from parseResponse.
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                // Reporting sits in finally so the callback hears about success, failure and
                // exceptions alike; errors raised while reporting are only logged.
                try {
                    taskExecuteTime = System.currentTimeMillis() - startTime;

                    LogUtil.d("TGPATask", "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr() + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d("TGPATask", "execute task for tapd finished! total time: " + taskExecuteTime);

                    reportTaskExecuteResult2Game();

                } catch (Exception e) {

                    LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        private LocalTaskResult getTempsFromCos() throws JSONException {
            // Network info is refreshed once before the attempts, not before each one.
            TransceiverManager.getInstance().refreshNetworkInfo();
            final int MAX_RETRY_COUNTER = 3;

            // Up to three attempts with no pause between them. A null reply, from a thrown
            // exception or an unbuilt request, leads to the next try. So does a reply whose code
            // is not success. After the third failure FAILED is returned.
            for (int idx = 0; idx < MAX_RETRY_COUNTER; idx++) {
                responseData = null;
                try {
                    responseData = tryGetCosInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (responseData != null) {
                    if (parseResponse()) {
                        LogUtil.i("TGPATask", String.format("remote server response: %s", responseData));
                        return new LocalTaskResult(ErrorCode.SUCCESS, "Request cos succeed!");
                    }
                    LogUtil.d("TGPATask", String.format("remote server response: %s", responseData));
                } else {
                    LogUtil.d("TGPATask", "get tapd cos token response null! times:" + (idx + 1));
                }
            }
            return new LocalTaskResult(ErrorCode.FAILED, "Request cos failed!");
        }

        /**
         * Reads the reply's code as a string and parses it; the result is true only when it equals
         * the success key. Malformed JSON yields false and another attempt. A code that is not an
         * integer throws NumberFormatException, which is not caught here and leaves the retry
         * loop.
         */
        private boolean parseResponse() {
            LogUtil.i("TGPATask", String.format("remote server response: %s", responseData));

            try {
                JSONObject responseObj = new JSONObject(responseData);
                int code = Integer.parseInt(responseObj.getString("code"));

                return ErrorCode.SUCCESS.getKey() == code;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        private String tryGetCosInfo() throws Exception {

            // The task's string map becomes a JSON object nested under param.
            JSONObject objParam = new JSONObject(localParam.param);

            JSONObject objParamStr = new JSONObject();
            objParamStr.put("param", objParam);
            objParamStr.put("cmd", localParam.cmd);
            objParamStr.put("type", localParam.type);
            objParamStr.put("name", localParam.name);

            JSONObject paramAtsObj = new JSONObject();
            paramAtsObj.put("appid", AppUtil.getGamePackageName());
            // The inner object is added as a string, so the server receives param as JSON text
            // inside JSON, next to the game's package name as appid.
            paramAtsObj.put("param", objParamStr.toString());

            // random AES key, sent encrypted with the RSA public key
            String key = prepareReportKey();

            // The request carries only the RSA-wrapped key and the AES ciphertext of the payload.
            // Because tryGetCosInfo runs once per attempt, each attempt draws a new key.
            String encryptKey = RSAUtil.encrypt(key, getPubKey());
            String eventData = AESUtil.encryptToBase64(paramAtsObj.toString(), key);

            paramEncrypt.put("encrypted_key", encryptKey);
            paramEncrypt.put("event_data", eventData);

            CustomPipeReq customPipeReq = new CustomPipeReq(paramEncrypt);
            String requestData = customPipeReq.generatePostParam();

            // Returning null ends this attempt, and the retry loop moves to the next one.
            if (requestData == null) {

                LogUtil.e("TGPATask", "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }

            LogUtil.i("TGPATask", String.format("request remote server Data: %s", requestData));
            HttpUtil postClient = new HttpUtil();
            // These two timeouts limit how long each single attempt can wait on the server.
            postClient.setmConnectTimeout(1000);
            postClient.setmReadTimeout(3000);

            return postClient.post(urlPath, requestData);
        }

        // 32 random characters from [0-9a-z]
        private static String prepareReportKey() {
            // 36 symbols drawn 32 times give about 32 × log2(36) ≈ 165 bits of randomness for the
            // key.
            String base = "0123456789abcdefghijklmnopqrstuvwxyz";
            SecureRandom random = new SecureRandom();
            int SIZE = 32;
            int baseLength = base.length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < SIZE; i++) {
                int number = random.nextInt(baseLength);
                sb.append(base.charAt(number));
            }
            return sb.toString();
        }

        /**
         * Returns the fixed key string that RSAUtil.encrypt uses to wrap each AES key.
         */
        private static String getPubKey() {
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }

        private void showTaskExecuteResultByToast(LocalTaskResult taskResult) {

            // Android shows toasts from the main thread, so the message is posted to the main
            // looper instead of being shown from the worker thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s", taskResult.errorCode.getKey(), taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Reports only to the game callback. A failure while building the JSON (a successful
         * answer whose data is no JSON array) is logged, and the callback is skipped.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                // 是否弹出toast提示
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    // The toast is queued before the JSON is built, so it appears even when
                    // building the callback data fails.
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject jsonData = new JSONObject();
                JSONObject callbackData = new JSONObject();
                JSONObject detailData = new JSONObject();

                // result and code both carry the same error key string.
                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("data", callbackData);
                detailData.put("code", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("msg", taskExecuteResult.errorDesc);
                // The server's data field must be a JSON array string. A failed query, or an answer
                // without data, gives an empty array.
                detailData.put("param", new JSONArray(taskExecuteResult.errorCode == ErrorCode.SUCCESS
                        ? new JSONObject(responseData).optString("data", "[]") : "[]"));
                detailData.put("cmd", localParam.cmd);

                jsonData.put("localTaskApi", detailData);

                Log.i("TGPATask", "reportTaskExecuteResult2Game jsonData:" + jsonData);

                // report to game
                if (callback != null) {
                    // With a null callback the toast and log line still happen; only the
                    // notification is skipped.
                    callback.notifySystemInfo(jsonData.toString());
                }

            } catch (Exception e) {
                Log.e("TGPATask", "make report data for game exception!");
            }
        }

    }

}
