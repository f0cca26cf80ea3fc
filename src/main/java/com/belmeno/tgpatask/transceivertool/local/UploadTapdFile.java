/*
 * Checks a request to upload tester files and starts an upload. It then zips each file group, gets
 * an upload URL and access code from the configured host, sends the zip there with PUT, and
 * reports the outcome. exceuteLocalTask validates the scalar params with checkParam and the path
 * lists with checkParamPro, which fills the three existing-file lists. The same list objects go to
 * an AsyncTask on the cached thread pool. That task processes the groups in a fixed order: logs
 * first, and they are required; then photos and videos, which are best effort. Its run method
 * always ends by notifying the game callback and then sending a cloud report.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_AUTH_COS;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_HTTP_RESP_NULL;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_HTTP_UPLOAD_TIMEOUT;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_PARAM_REQ_INVALID;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_SYSTEM_COMPRESS;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_SYSTEM_NO_FILE;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_TASK_FAIL_UNKNOWN;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.SUCCESS;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local task whose validation state lives in the three instance lists. checkParamPro must run
 * before an AsyncTask is built, because the task reads these lists as given.
 */
public class UploadTapdFile implements ILocalTask {
    /**
     * Log paths that passed the existence check. The AsyncTask receives this same list object, not
     * a copy, and needs at least one entry.
     */
    private ArrayList<String> mExistLogFileList = new ArrayList<>();
    /**
     * Existing photo paths; may stay empty without failing validation.
     */
    private ArrayList<String> mExistPhotoFileList = new ArrayList<>();
    /**
     * Existing video paths; may stay empty without failing validation.
     */
    private ArrayList<String> mExistVideoFileList = new ArrayList<>();

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback) {
        // Scalar params are checked first, so a missing required key returns before any file is
        // touched.
        int ret = checkParam(extraData.param);
        if (ret == ErrorCode.SUCCESS.getKey()) {
            // Only reached when checkParam succeeds. A non-success code from either check is
            // returned unchanged on the final line.
            ret = checkParamPro(extraData.paramArrayList);
            if (ret == ErrorCode.SUCCESS.getKey()) {
                //执行异步操作
                String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/getfiletoken");
                // SUCCESS here only means the task was queued. The real outcome reaches the caller
                // later through callback and the cloud report.
                AsyncTask asyncTask = new AsyncTask(urlPath, extraData, uuid, callback,
                        mExistLogFileList, mExistPhotoFileList, mExistVideoFileList);
                // The runnable holds every value it needs, so it runs independently of the calling
                // thread.
                ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
                return ErrorCode.SUCCESS.getKey();
            }
        }
        return ret;
    }

    /**
     * Returns success as soon as at least one log path exists on disk, whatever the photo and
     * video lists hold. For example, logPath ["a.log", "b.log"] with only b.log present leaves
     * mExistLogFileList as ["b.log"] and passes. Paths are only appended to the instance lists
     * here.
     */
    public int checkParamPro(HashMap<String, ArrayList<String>> extraListData) {
        //检查logPath数据并且检查文件是否存在
        ArrayList<String> logPathArray = extraListData.get("logPath");
        // A null or empty logPath list is a parameter error, which differs from listed files being
        // absent. The absent-files case gets ERROR_SYSTEM_NO_FILE below.
        if (logPathArray != null && logPathArray.size() > 0) {
            for (int i = 0; i < logPathArray.size(); i++) {
                String filePath = logPathArray.get(i);
                if (FileUtil.checkFileExsits(filePath)) {
                    mExistLogFileList.add(filePath);
                } else {
                    LogUtil.w("TGPATask", "src log file is not existed, filePath: " + filePath);
                }
            }
            // Reached when every listed log path failed the existence check.
            if (mExistLogFileList.size() <= 0) {
                LogUtil.e("TGPATask", "no log file is existed!");
                return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
            }
        } else {
            LogUtil.e("TGPATask", "logPath field was not found or empty!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        //检查photoPath数据并且检查文件是否存在
        ArrayList<String> photoPathArray = extraListData.get("photoPath");
        // Photos are optional, so a missing or empty list only produces warnings.
        if (photoPathArray != null && photoPathArray.size() > 0) {
            for (int i = 0; i < photoPathArray.size(); i++) {
                String filePath = photoPathArray.get(i);
                if (FileUtil.checkFileExsits(filePath)) {
                    mExistPhotoFileList.add(filePath);
                } else {
                    LogUtil.w("TGPATask", "src photo file is not existed, filePath: " + filePath);
                }
            }
        } else {
            LogUtil.w("TGPATask", "photoPath field was not found or empty!");
        }
        // Logged at error level but not returned; validation still succeeds with no photos.
        if (mExistPhotoFileList.size() <= 0) {
            LogUtil.e("TGPATask", "no photo file is existed!");
        }

        //检查videoPath数据并且检查文件是否存在
        ArrayList<String> videoPathArray = extraListData.get("videoPath");
        // Videos follow the same optional rule as photos.
        if (videoPathArray != null && videoPathArray.size() > 0) {
            for (int i = 0; i < videoPathArray.size(); i++) {
                String filePath = videoPathArray.get(i);
                if (FileUtil.checkFileExsits(filePath)) {
                    mExistVideoFileList.add(filePath);
                } else {
                    LogUtil.w("TGPATask", "src video file is not existed, filePath: " + filePath);
                }
            }
        } else {
            LogUtil.w("TGPATask", "videoPath field was not found or is empty!");
        }
        if (mExistVideoFileList.size() <= 0) {
            LogUtil.e("TGPATask", "no video file is existed!");
        }
        // Success means at least one log file exists; photos and videos may be empty.
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // Without an app context, the external files directory used later for zips cannot be
        // resolved, so this check comes before the field checks.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Only null is rejected, so a key present with an empty string passes. All seven keys are
        // later copied into the token request body.
        if (extraData.get("apkVersion") == null || extraData.get("resVersion") == null
                || extraData.get("pipelineName") == null || extraData.get("buildID") == null
                || extraData.get("testerName") == null || extraData.get("testerAccount") == null
                || extraData.get("openID") == null) {
            LogUtil.e("TGPATask", "param field is not all matched! ple check!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holds the common server response envelope: a numeric code, an error message and a flat
     * string map built from the data object.
     */
    static class TaskConfig {
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        /**
         * Returns false if code, errmsg or data is missing or has the wrong type. Fields assigned
         * before the exception keep their values, so callers must check the return value before
         * trusting code. Keys whose value is JSON null are left out of data, so a lookup for them
         * yields null.
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                Iterator<String> it = dataJsonObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
                    }
                }
            } catch (JSONException e) {
                LogUtil.e("TGPATask", e.toString());
                return false;
            }
            return true;
        }
    }

    /**
     * Upload destination returned by the token endpoint: the URL for the PUT and the access code
     * sent with it.
     */
    private static class CosInfo {
        public String url;
        public String accessCode;

        public CosInfo(String url, String code) {
            this.url = url;
            this.accessCode = code;
        }
    }

    /**
     * Runs the whole upload on a pool thread. taskExecuteResult is shared across its methods:
     * helpers may set it, and run sets the value the two reports read at the end.
     */
    private static class AsyncTask implements Runnable {
        /**
         * Relative to the app's external files directory; every zip for this task is written here.
         */
        private static final String TAPD_UPLOAD_DIR = "TGPA/ENQ/tapdUpload";
        private String urlPath;
        /**
         * The final result of the run; read by the toast, the game callback and the cloud report.
         */
        private LocalTaskResult taskExecuteResult;
        /**
         * Wall-clock milliseconds from the start of run to its finally block.
         */
        private long taskExecuteTime = 0;
        private LocalTaskParam localParam;
        private String uuid;
        private VmpCallback callback;
        private ArrayList<String> existLogFileList;
        private ArrayList<String> existPhotoFileList;
        private ArrayList<String> existVideoFileList;
        /**
         * Every report field is seeded with an empty string, so the cloud report carries all
         * twelve keys even when a group is skipped or fails early. The CosPath keys are added only
         * once an upload URL is obtained.
         */
        private HashMap<String, String> reportData = new HashMap<String, String>() {{
            put("exsitLogFiles", "");
            put("logZipName", "");
            put("logZipSize", "");
            put("logZipMD5", "");
            put("exsitPhotoFiles", "");
            put("photoZipName", "");
            put("photoZipSize", "");
            put("photoZipMD5", "");
            put("exsitVideoFiles", "");
            put("videoZipName", "");
            put("videoZipSize", "");
            put("videoZipMD5", "");
        }};

        public AsyncTask(String urlPaths, LocalTaskParam param, String uuids, VmpCallback callback,
                         ArrayList<String> logList, ArrayList<String> photoList, ArrayList<String> videoList) {
            this.urlPath = urlPaths;
            this.localParam = param;
            this.uuid = uuids;
            this.callback = callback;
            this.existLogFileList = logList;
            this.existPhotoFileList = photoList;
            this.existVideoFileList = videoList;
        }

        @Override
        public void run() {
            // Timing starts before directory preparation, so taskExecuteTime covers zipping, token
            // requests and retries.
            long startTime = System.currentTimeMillis();
            try {
                //准备上传目录，如果不存在就创建
                if (!prepareUploadDir()) {
                    taskExecuteResult = new LocalTaskResult(ERROR_SYSTEM_NO_FILE, "create enq tapd dir failed");
                    return;
                }
                //上传log文件
                if (existLogFileList.size() <= 0) {
                    taskExecuteResult = new LocalTaskResult(ERROR_SYSTEM_NO_FILE, "no log file is existed!");
                    return;
                }
                LocalTaskResult ret = uploadLog2Cos();
                // Any log upload failure ends the task with the code chosen in uploadLog2Cos, so
                // photos and videos are not attempted.
                if (ret.errorCode == SUCCESS) {
                    LogUtil.d("TGPATask", "upload all log files to cos success!");
                } else {
                    taskExecuteResult = ret;
                    return;
                }
                //上传photo文件
                if (existPhotoFileList.size() <= 0) {
                    LogUtil.d("TGPATask", "no photo file is exist!");
                } else {
                    // The photo result only goes to the log; a photo failure does not change the
                    // final code.
                    if (uploadPhoto2Cos()) {
                        LogUtil.d("TGPATask", "upload all photo files to cos success!");
                    } else {
                        LogUtil.d("TGPATask", "upload all photo files to cos failed!");
                    }
                }
                //上传video文件
                if (existVideoFileList.size() <= 0) {
                    LogUtil.d("TGPATask", "no video file is exist!");
                } else {
                    // Videos are tried even if photos failed; the outcome is only logged.
                    if (uploadVideo2Cos()) {
                        LogUtil.d("TGPATask", "upload all video files to cos success!");
                    } else {
                        LogUtil.d("TGPATask", "upload all video files to cos failed!");
                    }
                }
                // Reached once the log zip is uploaded, whatever happened to photos and videos.
                taskExecuteResult = new LocalTaskResult(SUCCESS, "execute tapd task success!");
            } catch (Exception ex) {
                // Any Exception becomes ERROR_TASK_FAIL_UNKNOWN with its text as the description,
                // so the reports below still run.
                taskExecuteResult = new LocalTaskResult(ERROR_TASK_FAIL_UNKNOWN, ex.toString());
            } finally {
                // Both reports run from finally on every path, game callback first and cloud
                // report second. The Throwable catch keeps a reporting failure from escaping to
                // the thread pool.
                try {
                    taskExecuteTime = System.currentTimeMillis() - startTime;
                    LogUtil.d("TGPATask", "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr()
                            + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d("TGPATask", "execute task for tapd finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                    reportTaskExecuteResult2Cloud();
                } catch (Throwable throwable) {
                    LogUtil.e("TGPATask", String.format("Exception:%s", throwable.toString()));
                    throwable.printStackTrace();
                }
            }
        }

        /**
         * Returns true only when the zip was built, a token was received and the PUT succeeded. On
         * success the local zip is deleted. On upload failure it stays in the upload directory,
         * and its path is logged.
         */
        private boolean uploadPhoto2Cos() {
            reportData.put("exsitPhotoFiles", existPhotoFileList.toString());
            boolean uploaded = false;
            // Includes the task uuid, so photo, video and log zips from one run get distinct
            // names, e.g. uploadPhotoFile_u1.zip for uuid u1.
            String photoZipName = String.format("uploadPhotoFile_%s.zip", uuid);
            String photoZipPath = prepareTestFiles2Zip(existPhotoFileList, photoZipName);
            // The existence check decides whether the zip is usable. If it fails, no token is
            // requested.
            if (!FileUtil.checkFileExsits(photoZipPath)) {
                LogUtil.e("TGPATask", "compress photo files to zip error!");
            } else {
                long photoZipSize = FileUtil.getFileSize(photoZipPath);
                String photoZipMD5 = CosSigUtil.getFileMD5(photoZipPath);
                reportData.put("photoZipName", photoZipName);
                reportData.put("photoZipSize", String.valueOf(photoZipSize));
                reportData.put("photoZipMD5", photoZipMD5);
                CosInfo photoCosInfo = prepareCosInfo(photoZipName, photoZipSize, photoZipMD5);
                if (photoCosInfo == null) {
                    LogUtil.e("TGPATask", "get photo cosinfo from server failed!");
                } else {
                    reportData.put("photoZipCosPath", photoCosInfo.url);
                    boolean photoUploadResult = tryUploadFiles2Cos(photoZipPath, photoCosInfo);
                    if (!photoUploadResult) {
                        Log.e("TGPATask", "upload photo zip file to cos try 3 times failed! ple manual upload it, path: " + photoZipPath);
                    } else {
                        FileUtil.deleteFile(photoZipPath);
                        uploaded = true;
                    }
                }
            }
            return uploaded;
        }

        /**
         * Follows the same steps as uploadPhoto2Cos with the video list and video report keys. A
         * failure here is also only returned as false.
         */
        private boolean uploadVideo2Cos() {
            reportData.put("exsitVideoFiles", existVideoFileList.toString());
            boolean uploaded = false;
            String videoZipName = String.format("uploadVideoFile_%s.zip", uuid);
            String videoZipPath = prepareTestFiles2Zip(existVideoFileList, videoZipName);
            if (!FileUtil.checkFileExsits(videoZipPath)) {
                LogUtil.e("TGPATask", "compress video files to zip error!");
            } else {
                long videoZipSize = FileUtil.getFileSize(videoZipPath);
                String videoZipMD5 = CosSigUtil.getFileMD5(videoZipPath);
                reportData.put("videoZipName", videoZipName);
                reportData.put("videoZipSize", String.valueOf(videoZipSize));
                reportData.put("videoZipMD5", videoZipMD5);
                CosInfo videoCosInfo = prepareCosInfo(videoZipName, videoZipSize, videoZipMD5);
                if (videoCosInfo == null) {
                    LogUtil.e("TGPATask", "get video cos info from server failed!");
                } else {
                    reportData.put("videoZipCosPath", videoCosInfo.url);
                    boolean videoUploadResult = tryUploadFiles2Cos(videoZipPath, videoCosInfo);
                    if (!videoUploadResult) {
                        Log.e("TGPATask", "upload video zip file to cos try 3 times failed! ple manual upload it, path: " + videoZipPath);
                    } else {
                        FileUtil.deleteFile(videoZipPath);
                        uploaded = true;
                    }
                }
            }
            return uploaded;
        }

        /**
         * Maps each failure stage to its own code: a bad zip gives ERROR_SYSTEM_COMPRESS, no
         * usable token gives ERROR_HTTP_RESP_NULL, and three failed PUTs give
         * ERROR_HTTP_UPLOAD_TIMEOUT. run stores the returned result as the task outcome on
         * failure.
         */
        private LocalTaskResult uploadLog2Cos() {
            reportData.put("exsitLogFiles", existLogFileList.toString());
            LocalTaskResult result;
            String logZipName = String.format("uploadLogFile_%s.zip", uuid);
            String logZipPath = prepareTestFiles2Zip(existLogFileList, logZipName);
            if (!FileUtil.checkFileExsits(logZipPath)) {
                LogUtil.e("TGPATask", "compress log files to zip error! filename: " + logZipName);
                result = new LocalTaskResult(ERROR_SYSTEM_COMPRESS, "zip files error! filename: " + logZipName);
            } else {
                // Size and MD5 are computed before the token request, because the server receives
                // them as filesize and md5.
                long logZipSize = FileUtil.getFileSize(logZipPath);
                String logZipMD5 = CosSigUtil.getFileMD5(logZipPath);
                reportData.put("logZipName", logZipName);
                reportData.put("logZipSize", String.valueOf(logZipSize));
                reportData.put("logZipMD5", logZipMD5);
                // Only the log path refreshes network info before its token request.
                TransceiverManager.getInstance().refreshNetworkInfo();
                CosInfo logCosInfo = prepareCosInfo(logZipName, logZipSize, logZipMD5);
                if (logCosInfo == null) {
                    LogUtil.e("TGPATask", "get log cosinfo from server failed!");
                    result = new LocalTaskResult(ERROR_HTTP_RESP_NULL, "get log cosinfo from server failed!");
                } else {
                    reportData.put("logZipCosPath", logCosInfo.url);
                    boolean logUploadResult = tryUploadFiles2Cos(logZipPath, logCosInfo);
                    if (!logUploadResult) {
                        LogUtil.e("TGPATask", "upload log zip file to cos try 3 times failed! ple manual upload it, path: " + logZipPath);
                        result = new LocalTaskResult(ERROR_HTTP_UPLOAD_TIMEOUT, "upload log zip file to cos try 3 times failed!");
                    } else {
                        // The zip is removed only after a successful PUT; on failure it stays on
                        // disk.
                        FileUtil.deleteFile(logZipPath);
                        result = new LocalTaskResult(SUCCESS, "upload log zip file to cos success!");
                    }
                }
            }
            return result;
        }

        /**
         * Returns false only when the directory is missing and cannot be created. An existing
         * directory is passed to FileUtil.clearFiles first.
         */
        private boolean prepareUploadDir() {
            boolean ret = true;
            String zipDirPath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), TAPD_UPLOAD_DIR);
            if (FileUtil.checkDirExsits(zipDirPath)) {
                FileUtil.clearFiles(zipDirPath, 1);
            } else {
                ret = FileUtil.createDirs(zipDirPath);
            }
            return ret;
        }

        /**
         * Builds <external files dir>/TGPA/ENQ/tapdUpload/<zipFileName>, e.g.
         * .../TGPA/ENQ/tapdUpload/uploadLogFile_u1.zip. Returns null when
         * FileUtil.compressMultiFiles reports failure.
         */
        private String prepareTestFiles2Zip(ArrayList<String> sourceFiles, String zipFileName) {
            String appExDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            String zipFilePath = String.format("%s/%s/%s", appExDir, TAPD_UPLOAD_DIR, zipFileName);
            if (!FileUtil.compressMultiFiles(sourceFiles, zipFilePath)) {
                zipFilePath = null;
            }
            return zipFilePath;
        }

        /**
         * Makes up to three requests, but retries only a null response. The first non-null
         * response is parsed once and returned, so a rejected or malformed reply gives null
         * without further attempts.
         */
        private CosInfo prepareCosInfo(String fileName, long zipFileSize, String zipFileMD5) {
            CosInfo info = null;
            for (int i = 0; i < 3; i++) {
                String respData = tryGetCosInfo(fileName, zipFileSize, zipFileMD5);
                if (respData != null) {
                    // the response carries the cos access code, so only its size is logged
                    LogUtil.i("TGPATask", String.format("remote server response length: %d", respData.length()));
                    info = parseGetFileTokenResp(respData);
                    return info;
                }
                LogUtil.d("TGPATask", "get tapd cos token response null! times:" + (i + 1));
            }
            LogUtil.e("TGPATask", "get tapd cos token failed!");
            // Still null here, since the loop returns as soon as any response arrives.
            return info;
        }

        /**
         * Returns the raw response body, or null if the request body could not be built or the
         * post returned null.
         */
        private String tryGetCosInfo(String fileName, long zipFileSize, String zipFileMD5) {
            // Works on a copy, so adding filename, filesize and md5 leaves localParam.param
            // unchanged. The cloud report later serializes localParam.
            HashMap<String, String> param = new HashMap<>(localParam.param);
            param.put("filename", fileName);
            param.put("filesize", String.valueOf(zipFileSize));
            param.put("md5", zipFileMD5);
            CustomPipeReq customPipeReq = new CustomPipeReq(param);
            String requestData = customPipeReq.generatePostParam();
            String respData;
            if (requestData == null) {
                LogUtil.e("TGPATask", "generate requestData failed");
                // Sets taskExecuteResult directly, but the null return makes prepareCosInfo try
                // again.
                taskExecuteResult = new LocalTaskResult(ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            } else {
                LogUtil.i("TGPATask", String.format("request remote server Data: %s", requestData));
                HttpUtil postClient = new HttpUtil();
                // Short limits per attempt; with three attempts the token stage stays bounded in
                // time.
                postClient.setmConnectTimeout(1000);
                postClient.setmReadTimeout(3000);
                respData = postClient.post(urlPath, requestData);
            }
            return respData;
        }

        /**
         * Up to three PUTs of the same zip with the same CosInfo, stopping at the first success.
         * Every failure kind is retried, including ones classed as auth failures.
         */
        private boolean tryUploadFiles2Cos(String zipFilePath, CosInfo cosInfo) {
            for (int i = 0; i < 3; i++) {
                boolean result = uploadFile2Cos(zipFilePath, cosInfo);
                if (result) return true;
                LogUtil.e("TGPATask", "upload files to cos failed! times: " + (i + 1));
            }
            return false;
        }

        /**
         * Sorts the PUT status into three cases: 0 counts as no response, 200 as success, and any
         * other value as an auth failure. For example, 403 and 500 both set ERROR_AUTH_COS.
         */
        private boolean uploadFile2Cos(String zipFilePath, CosInfo cosInfo) {
            boolean uploaded = false;
            HttpUtil uploadClient = new HttpUtil();
            // Read and connect timeouts are 3000 each here, longer than the 1000 connect timeout
            // used for token requests.
            uploadClient.setmReadTimeout(3000);
            uploadClient.setmConnectTimeout(3000);
            int uploadCode = uploadClient.putFile(cosInfo.url, cosInfo.accessCode, zipFilePath);
            if (uploadCode == 0) {
                LogUtil.d("TGPATask", "cosServer resp is null");
                taskExecuteResult = new LocalTaskResult(ERROR_HTTP_RESP_NULL, "cosServer resp is null");
            } else if (uploadCode == 200) {
                LogUtil.d("TGPATask", "upload file to cos ok");
                uploaded = true;
            } else {
                LogUtil.e("TGPATask", "cosServer response: auth fail");
                taskExecuteResult = new LocalTaskResult(ERROR_AUTH_COS, "cosServer response: auth fail");
            }
            return uploaded;
        }

        /**
         * Yields a CosInfo only when the envelope parses, code is 0, and both authCodes and
         * cosHost are at least two characters long. For example, data
         * {"authCodes":"x","cosHost":"host"} fails on the one-character authCodes and returns
         * null. Malformed JSON is caught and also yields null.
         */
        private CosInfo parseGetFileTokenResp(String resp) {
            CosInfo info = null;
            try {
                if (resp != null) {
                    TaskConfig respConfig = new TaskConfig();
                    JSONObject respJson = new JSONObject(resp);
                    if (respConfig.parseJson(respJson) && respConfig.code == 0) {
                        String cosAccessCode = respConfig.data.get("authCodes");
                        String cosUrl = respConfig.data.get("cosHost");
                        if (cosAccessCode != null && cosAccessCode.length() >= 2 && cosUrl != null && cosUrl.length() >= 2) {
                            info = new CosInfo(cosUrl, cosAccessCode);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Toasts must be shown on the main thread, so the message is posted to the main looper
         * instead of being shown from the pool thread.
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The code is formatted as its numeric key, with Locale.ENGLISH giving stable
                    // digits.
                    String msg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s",
                            taskResult.errorCode.getKey(), taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Builds
         * {"localTaskApi":{"data":{"result":code},"code":code,"msg":desc,"param":...,"cmd":...}}
         * and passes it to the callback as a string. Any exception here is swallowed, so the cloud
         * report still runs afterwards.
         */
        private void reportTaskExecuteResult2Game() {
            try {
                // The toast depends on the control config flag; the callback below is sent either
                // way.
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    showTaskExecuteResultByToast(this.taskExecuteResult);
                }
                //回调游戏任务的处理结果
                JSONObject jsonData = new JSONObject();
                JSONObject callbackData = new JSONObject();
                JSONObject detailData = new JSONObject();
                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("data", callbackData);
                detailData.put("code", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("msg", taskExecuteResult.errorDesc);
                detailData.put("param", LocalTaskParam.generateJsonStr(localParam));
                detailData.put("cmd", localParam.cmd);
                jsonData.put("localTaskApi", detailData);
                //回调游戏线程
                if (this.callback != null) {
                    LogUtil.e("TGPATask", "callback data for game data: " + jsonData.toString());
                    this.callback.notifySystemInfo(jsonData.toString());
                } else {
                    LogUtil.e("TGPATask", "callback data for game failed, callback is null!");
                }

            } catch (Exception e) {
                LogUtil.e("TGPATask", "make report data for game exception!");
            }
        }

        /**
         * Merges a copy of reportData with the task identity, result code and elapsed time. The
         * same map goes to ReportBase.report and to ReportBase.getInstance().report2SelfServer
         * under the localTaskApiTapd event name.
         */
        public void reportTaskExecuteResult2Cloud() {
            try {
                // Copying keeps reportData itself free of the per-report keys added below.
                HashMap<String, String> msg = new HashMap<>(reportData);
                msg.put("type", localParam.type);
                msg.put("cmd", localParam.cmd);
                msg.put("name", localParam.name);
                msg.put("param", LocalTaskParam.generateJsonStr(localParam));
                msg.put("taskUuid", uuid);
                // Always an empty string in this report.
                msg.put("invokeCode", "");
                msg.put("executeCode", taskExecuteResult.errorCode.getKeyStr());
                msg.put("executeTime", String.valueOf(taskExecuteTime));
                JSONObject callbackData = new JSONObject();
                // Same {"result":code} shape as the game callback's data object, sent as a JSON
                // string.
                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                msg.put("executeResult", callbackData.toString());
                ReportBase.report("localTaskApiTapd", msg);
                ReportBase.getInstance().report2SelfServer("localTaskApiTapd", msg);
            } catch (Throwable e) {
                LogUtil.d("TGPATask", "report task execute result exception!");
            }
        }
    }
}
