/*
 * Runs a local task that asks the server for tapd options and returns the answer to the game.
 * exceuteLocalTask checks that the app context is set, builds the endpoint URL from the base
 * config host, queues an AsyncTask on the cached thread pool and returns SUCCESS straight away.
 * The real outcome arrives only through the VmpCallback. The AsyncTask wraps the task parameters
 * in JSON, encrypts it with a fresh random AES key, RSA-encrypts that key, posts the request and
 * makes up to three attempts. Its result then goes to an optional toast on the main thread and to
 * the callback under "localTaskApi".
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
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

import org.json.JSONObject;

public class QueryTapdOption implements ILocalTask {

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {
        // checkParam only checks that the app context is set. The contents of extraData.param are
        // not validated here.
        int paramCode = checkParam(extraData.param);
        if (paramCode != ErrorCode.SUCCESS.getKey()) {
            return  paramCode; //return param check error code immediately
        } else {
            String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/query_tapd_option");
            AsyncTask asyncTask = new AsyncTask(hostPath, extraData, uuid, callback);
            // The returned SUCCESS means only that the task was queued. Failures of the request
            // reach the caller through the callback.
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

            return ErrorCode.SUCCESS.getKey();
        }
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask","please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * One instance serves one task execution. paramEncrypt is reused across retries, and each
     * attempt overwrites its two keys.
     */
    private static class AsyncTask implements Runnable {
        private String urlPath;
        private LocalTaskParam localParam;
        private long taskExecuteTime = 0;
        private String uuid;
        private HashMap<String, String> paramEncrypt = new HashMap<>();
        private LocalTaskResult taskExecuteResult;
        private String responseData;
        private VmpCallback callback;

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
                boolean optionResult = false;
                // Holds the code from the last attempt that set one. If every attempt throws, it
                // stays FAILED.
                ErrorCode errorCode = ErrorCode.FAILED;
                int retryCount = 3;
                // Makes three attempts with a one-second pause before the second and third. With
                // the 1 s connect and 3 s read timeouts, the worst case is about 14 seconds.
                for (int i = 0; i < retryCount; i++) {
                    if (i != 0) {
                        SystemClock.sleep(1000);
                    }

                    try {
                        String response = getDataFromServer();
                        // An empty or null response counts as a timeout and does not break, so the
                        // next attempt runs.
                        if (TextUtils.isEmpty(response)) {
                            LogUtil.d("TGPATask", "remote server get response null!");
                            errorCode = ErrorCode.ERROR_HTTP_TIMEOUT;
                        } else {
                            JSONObject responseObj = new JSONObject(response);
                            // A response without "code" is retried through continue. The 1 s pause
                            // still applies because it sits at the top of the loop.
                            if (!responseObj.has("code")) {
                                LogUtil.d("TGPATask", String.format("remote server get error, count: %d , response: %s", i + 1, response));
                                errorCode = ErrorCode.ERROR_HTTP_RESP_INVALID;
                                continue;
                            }
                            // Any non-zero code is a definite server answer, so the loop stops
                            // without retrying.
                            String code = responseObj.getInt("code") + "";
                            if (!"0".equals(code)) {
                                LogUtil.d("TGPATask", String.format("remote server get success, but server error, count: %d , response: %s", i + 1, response));
                                optionResult = false;
                                errorCode = ErrorCode.ERROR_HTTP_RESP_ERROR;
                                break;
                            } else {
                                LogUtil.d("TGPATask", String.format("remote server get success, count: %d ,response: %s", i + 1, response));
                                // optionResult is set only once "data" is read. If "data" is
                                // missing, the exception is caught and the loop retries.
                                responseData = responseObj.getString("data");
                                optionResult = true;
                                errorCode = ErrorCode.SUCCESS;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d("TGPATask", String.format("remote server get exception, count: %d", i + 1));
                    }
                }

                // A SUCCESS result is made only when "data" was read. Every other path keeps the
                // last recorded error code.
                if (optionResult) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd option query task successfully!");
                } else {
                    taskExecuteResult = new LocalTaskResult(errorCode, "remote server get tapd option failed!");
                }
            } catch (Exception e) {
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                try {
                    // The finally block measures elapsed milliseconds and always reports to the
                    // game, even after an unexpected exception.
                    taskExecuteTime = System.currentTimeMillis() - startTime;
                    LogUtil.d("TGPATask", "execute task for tapd option finished! code: " + this.taskExecuteResult.errorCode.getKeyStr() + " , desc: " + this.taskExecuteResult.errorDesc);
                    LogUtil.d("TGPATask", "execute task for tapd option finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                } catch (Exception e) {
                    LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        private String getDataFromServer() throws Exception {
            // Builds nested JSON. The outer object holds appid and a param string, which is the
            // serialised object of param, cmd, type and name.
            JSONObject objParam = new JSONObject(localParam.param);
            JSONObject paramOutsObj = new JSONObject();
            paramOutsObj.put("param", objParam);
            paramOutsObj.put("cmd", localParam.cmd);
            paramOutsObj.put("type", localParam.type);
            paramOutsObj.put("name", localParam.name);

            JSONObject paramAtsObj = new JSONObject();
            paramAtsObj.put("appid", AppUtil.getGamePackageName());
            paramAtsObj.put("param", paramOutsObj.toString());

            // A new 32-character key is made for each attempt. It encrypts the payload with AES
            // and is itself sent RSA-encrypted, so the server can recover it.
            String reportKey = prepareReportKey();
            String encodePublicKey = getPubKey();
            String encryptedKey = RSAUtil.encrypt(reportKey, encodePublicKey);
            String eventData = AESUtil.encryptToBase64(paramAtsObj.toString(), reportKey);

            paramEncrypt.put("encrypted_key", encryptedKey);
            paramEncrypt.put("event_data", eventData);

            CustomPipeReq customPipeReq = new CustomPipeReq(paramEncrypt);
            String requestData = customPipeReq.generatePostParam();

            // Returning null makes the run loop treat this attempt like an empty response. That
            // records a timeout code and retries, and the result set here is replaced after the
            // loop.
            if (requestData == null) {
                LogUtil.e("TGPATask", "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }

            LogUtil.i("TGPATask", String.format("request remote server Data: %s", requestData));

            HttpUtil postClient = new HttpUtil();
            // These are millisecond values: 1 s to connect and 3 s to read, per attempt.
            postClient.setmConnectTimeout(1000);
            postClient.setmReadTimeout(3000);

            return postClient.post(urlPath, requestData);
        }

        /**
         * Builds 32 characters drawn with SecureRandom from a 36-symbol alphabet of digits and
         * lowercase letters, giving about 165 bits of randomness.
         */
        private static String prepareReportKey() {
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
         * Returns the Base64 public key text that RSAUtil.encrypt uses.
         */
        private static String getPubKey() {
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }

        /**
         * Toasts must be shown on the main looper, so the message is posted there from the pool
         * thread.
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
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
         * When responseData is null, "data" is {"result": code}. Otherwise the "data" string is
         * parsed as a JSON object. If parsing fails, the catch only logs, and the callback is not
         * called.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject jsonData = new JSONObject();
                JSONObject detailData = new JSONObject();
                JSONObject callbackData = null;
                if (null == responseData) {
                    callbackData = new JSONObject().put("result", taskExecuteResult.errorCode.getKeyStr());
                } else {
                    callbackData = new JSONObject(responseData);

                }
                detailData.put("data", callbackData);
                detailData.put("code", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("msg", taskExecuteResult.errorDesc);
                // The original parameters are sent back so the game can match this result to its
                // request.
                detailData.put("param", LocalTaskParam.generateJsonStr(localParam));
                detailData.put("cmd", localParam.cmd);

                jsonData.put("localTaskApi", detailData);
                Log.i("TGPATask", "reportTaskExecuteResult2Game jsonData: " + jsonData);

                // A null callback only skips delivery. The toast, when enabled, has already been
                // posted.
                if (callback != null) {
                    callback.notifySystemInfo(jsonData.toString());
                }

            } catch (Exception e) {
                Log.e("TGPATask", String.format("make report data for game exception! Exception: %s", e.toString()));
            }
        }
    }
}
