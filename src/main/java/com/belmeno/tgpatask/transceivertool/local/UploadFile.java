/*
 * Runs the upload-file local task: it checks that the named file lies inside the app's own
 * directories, fetches an upload token from the configured host, zips the file and sends the zip
 * to the storage host named in the token response. exceuteLocalTask validates on the calling
 * thread and hands an AsyncTask to the cached thread pool, so its return value covers validation
 * only. The upload outcome reaches the caller later through the VmpCallback and a ReportBase
 * report. Inside AsyncTask, parseResp fills cosUrl and cosAccessCode, which run then reads for the
 * upload, and TaskConfig holds the parsed token response.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.content.Context;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {
        // Validation runs synchronously; a non-success code is returned at once, and then no
        // background task is started and no callback follows.
        int code = checkParam(extraData.param);

        if (code == ErrorCode.SUCCESS.getKey()) {
            // The token endpoint path enq/getfiletoken is joined to the host from the base config
            // under the https scheme.
            String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/getfiletoken");
            AsyncTask task = new AsyncTask(urlPath, extraData, uuid, callback);
            // The method does not wait for the task; the real result reaches callback later from a
            // worker thread.
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
            code = ErrorCode.SUCCESS.getKey();
        }
        return code;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        int code;
        // The context check comes first because isInPackageDir needs the app context to find the
        // allowed directories.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "please init first");
            code = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (extraData.get("filename") == null || extraData.get("filename").length() < 2) {
            LogUtil.e("TGPATask", "no filename");
            code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else if (!isInPackageDir(extraData.get("filename"), TransceiverManager.getInstance().getAppContext())) {
            LogUtil.e("TGPATask", "can not upload other app data");
            code = ErrorCode.ERROR_PRIVATE_FILE.getKey();
        } else {
            code = ErrorCode.SUCCESS.getKey();
        }
        return code;
    }

    /**
     * Whether the file lies inside the app's own directories, the parents of its external and its
     * internal files dirs.
     */
    private static boolean isInPackageDir(String path, Context context) {
        if (path == null || context == null) {
            return false;
        }
        try {
            // getCanonicalPath resolves ".." segments and symbolic links, so a path that starts
            // inside the app directory but climbs out of it is judged by where it really points.
            String canonicalPath = new File(path).getCanonicalPath();
            File exFileDir = context.getExternalFilesDir(null);
            // Both candidates are parents of the files dirs, so anything under the app's internal
            // data dir or its external app dir passes; the external one is null when shared
            // storage is unavailable and is then skipped.
            for (File dir : new File[]{exFileDir == null ? null : exFileDir.getParentFile(), context.getFilesDir().getParentFile()}) {
                // The appended separator keeps a sibling whose name only starts with the same
                // text, e.g. /d/pkg2/f against dir /d/pkg, from matching; the directory itself
                // does not match either.
                if (dir != null && canonicalPath.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // On an IO failure the file counts as outside, so checkParam rejects it.
            LogUtil.e("TGPATask", e.toString());
        }
        return false;
    }

    private static class AsyncTask implements Runnable {
        private VmpCallback callback;
        private String urlPath;
        private LocalTaskParam rawData;
        private String uuid;

        /**
         * Set by parseResp from the token response and read by run for the upload, so parseResp
         * must succeed before the upload step is reached.
         */
        private String cosUrl;
        private String cosAccessCode;

        /**
         * Starts as success and each failing step overwrites it, so a run that gets through every
         * step reports success.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(String urlPaths, LocalTaskParam rawDatas, String uuids, VmpCallback callback) {
            urlPath = urlPaths;
            rawData = rawDatas;
            uuid = uuids;
            this.callback = callback;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();

            String filePath = rawData.param.get("filename");

            try {
                if (!FileUtil.checkFileExsits(filePath)) {
                    LogUtil.e("TGPATask", "src file is not existed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "src file is not existed";
                } else {
                    // A copy is extended so that rawData.param, which is later serialized into the
                    // callback and the report, keeps only the caller's fields.
                    HashMap<String, String> param = new HashMap<>(rawData.param);
                    param.put("filesize", String.valueOf(FileUtil.getFileSize(filePath)));
                    param.put("md5", CosSigUtil.getFileMD5(filePath));
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    CustomPipeReq customPipeReq = new CustomPipeReq(param);
                    String requestData = customPipeReq.generatePostParam();
                    if (requestData == null) {
                        LogUtil.e("TGPATask", "generate requestData failed");
                        resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                        resMsg = "generate requestData failed";
                    } else {
                        LogUtil.i("TGPATask", String.format("request remote server Data:%s", requestData));

                        HttpUtil postClient = new HttpUtil();
                        // The token request gets a 1000 connect timeout and a 3000 read timeout,
                        // while the upload below gets 3000 for both.
                        postClient.setmConnectTimeout(1000);
                        postClient.setmReadTimeout(3000);

                        String res = postClient.post(urlPath, requestData);

                        if (res == null) {
                            LogUtil.e("TGPATask", "remote server response:null");
                            resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                            resMsg = "no response from remote svr";
                        } else {
                            // the response carries the COS auth codes, so its body is not logged
                            LogUtil.i("TGPATask", String.format("remote server response length:%d", res.length()));
                            // On success this call has also stored the upload URL and access code
                            // used below.
                            if (!this.parseResp(res)) {
                                LogUtil.e("TGPATask", "remote server invalid response");
                                resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                                resMsg = "invalid response";
                            } else {
                                //compress
                                String zipDirPath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/upload");
                                // The zip goes to ENQSDK/upload under the external file dir, and
                                // failing to create it ends the task.
                                boolean result = FileUtil.createDirs(zipDirPath);
                                if (!result) {
                                    LogUtil.e("TGPATask", "create dir failed");
                                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                                    resMsg = "create dir failed";
                                } else {
                                    // The name carries the task uuid, so tasks with different
                                    // uuids write different files; an existing file of that name
                                    // fails the task instead of being overwritten.
                                    String zipFilePath = String.format("%s/uploadFile_%s.zip", zipDirPath, uuid);
                                    if (FileUtil.checkFileExsits(zipFilePath)) {
                                        LogUtil.e("TGPATask", "zipfile has been existed");
                                        resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                                        resMsg = "create dir failed";
                                    } else {
                                        if (!FileUtil.compress(filePath, zipFilePath)) {
                                            LogUtil.e("TGPATask", "zipfile has been existed");
                                            resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                                            resMsg = "create dir failed";
                                        } else {
                                            //upload to cos
                                            HttpUtil uploadClient = new HttpUtil();
                                            uploadClient.setmReadTimeout(3000);
                                            uploadClient.setmConnectTimeout(3000);
                                            // The zip is sent to the storage URL with the access
                                            // code from the token response.
                                            int uploadCode = uploadClient.putFile(cosUrl, cosAccessCode, zipFilePath);

                                            //delete zip file
                                            FileUtil.deleteFile(zipFilePath);

                                            // The zip has already been removed, whatever the
                                            // outcome; a code of 0 is treated as no response and
                                            // any other non-200 code as an authorization failure.
                                            if (uploadCode == 0) {
                                                LogUtil.d("TGPATask", "cosServer resp is null");
                                                resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                                                resMsg = "cosServer resp is null";
                                            } else if (uploadCode != 200) {
                                                LogUtil.e("TGPATask", "cosServer response: auth fail");
                                                resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                                                resMsg = "cosServer response: auth fail";
                                            } else {
                                                LogUtil.d("TGPATask", "uplod file to cos, ok");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the steps above becomes an unknown-failure code with the
                // exception text as the message.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));

            } finally {
                // The finally block runs on every path, including exceptions, so the callback and
                // the report go out once per run unless building them throws.
                try {
                    // The callback payload has the shape {"localTaskApi": {code, msg, param, data:
                    // {result}, cmd}}, where result is the string form of code.
                    callbackData.put("result", String.valueOf(resCode));
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);

                    if (callback != null) {
                        callback.notifySystemInfo(jsonData.toString());
                    }

                    // The elapsed time covers the whole run, including hashing, the token request,
                    // compression and the upload.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    // The report repeats the task fields with the same result payload the callback
                    // received.
                    ReportBase.report("localTaskApi", msg);

                } catch (Exception e) {
                    LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        private boolean parseResp(String resp) {
            boolean flag;
            if (resp == null) {
                flag = false;
            } else {
                try {
                    // A fresh TaskConfig per call keeps no data over from an earlier parse.
                    TaskConfig respConfig = new TaskConfig();
                    JSONObject respJson = new JSONObject(resp);
                    if (!respConfig.parseJson(respJson)) {
                        return false;
                    }

                    // Only a server code of 0 counts as granted; any other code fails parsing even
                    // when the data is present.
                    if (respConfig.code != 0) {
                        return false;
                    }

                    // Keys that are absent or null in data come back as null here and fail the
                    // length checks below.
                    cosAccessCode = respConfig.data.get("authCodes");
                    cosUrl = respConfig.data.get("cosHost");

                    if (cosAccessCode == null || cosAccessCode.length() < 2) {
                        return false;
                    }

                    if (cosUrl == null || cosUrl.length() < 2) {
                        return false;
                    }

                    // cosHost comes without a scheme, so https is prepended before run uses it as
                    // the upload URL.
                    cosUrl = String.format("https://%s", cosUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

                flag = true;
            }
            return flag;
        }
    }

    //Server Response Data
    static class TaskConfig {
        /**
         * Stays -1 until parsed, so a TaskConfig that was never filled reads as a failure code.
         */
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        boolean parseJson(JSONObject jsonObj) {
            try {
                // All three keys are required; a missing code, errmsg or data throws, and the
                // method returns false.
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                Iterator<String> it = dataJsonObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Null values are skipped, so in parseResp a null authCodes looks the same as
                    // a missing one.
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
                    }
                }
                return true;
            } catch (JSONException e) {
                LogUtil.e("TGPATask", e.toString());
                return false;
            }
        }
    }
}
