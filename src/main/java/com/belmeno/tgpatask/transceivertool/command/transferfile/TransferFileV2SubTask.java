/*
 * Runs one upload of a log transfer. checkParamValid takes url, authCode, destName and method from
 * the message and requires a non-empty file list. executeTask records the file names and total
 * size, zips every path into one archive named destName under the app's external files directory,
 * and uploads it. The upload's error code is then mapped to a task status, with a null HTTP
 * response giving REDO rather than FAILED. The result map starts with every key empty, and finally
 * always records event_code and total time.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One upload of a log_v2 task: the files TransferFileV2Task grouped for it (several small ones,
 * or one large one) are zipped into ENQSDK/zipfiles/&lt;destName&gt; and uploaded with their own
 * authCode through ReportBase.upload2Cos (tdm-binary unless the task names another method).
 */
public class TransferFileV2SubTask extends TNetCommandTask {
    /**
     * Supplied by the caller and used as given; checkParamValid rejects a null or empty list.
     */
    private final ArrayList<UploadFileInfo> fileList;
    private String urlParam = "";
    private String authCodeParam = "";
    private String destNameParam = "";
    private String methodParam = "";

    public TransferFileV2SubTask(String name, long taskId, String type, Map<String, String> msg, String taskScene,
                                 ArrayList<UploadFileInfo> fileList) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = type;
        this.fileList = fileList;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long executeTaskStart = System.currentTimeMillis();
        try {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
            ArrayList<String> paths = new ArrayList<>();
            long fileSize = 0;
            for (UploadFileInfo item : fileList) {
                paths.add(item.fileHandle.getPath());
                // filesize is the sum of the sizes recorded in each UploadFileInfo, not the size
                // of the zip.
                fileSize += item.fileSize;
            }
            result.put("filename", UploadFileInfo.getAllFileName(fileList));
            result.put("filesize", String.valueOf(fileSize));
            // Copied from the message's logPath as it is, so it is null when the message has none.
            result.put("client_path", data.get("logPath"));
            result.put("server_path", destNameParam);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            String zipDir = String.format("%s/ENQSDK/zipfiles", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()));
            // destName is the zip's file name as it stands, so two sub-tasks with the same
            // destName write the same path.
            String zipPath = String.format("%s/%s", zipDir, destNameParam);
            // Short-circuit: if createDirs fails, compression is never tried, and both failures
            // report a compression error.
            if (!FileUtil.createDirs(zipDir) || !FileUtil.compressMultiFiles(paths, zipPath)) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Compress zip file %s", taskID, zipPath));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }

            // upload_time covers only the upload, measured from the end of compression.
            long compressEnd = System.currentTimeMillis();
            // The upload's return value becomes errorCode directly, so event_code reports the
            // upload's own code.
            errorCode = ReportBase.getInstance().upload2Cos(zipPath, destNameParam, urlParam, authCodeParam, methodParam);
            result.put("upload_time", String.valueOf(System.currentTimeMillis() - compressEnd));
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                status = TaskStatus.REDO.getKey();
            } else {
                status = TaskStatus.FAILED.getKey();
            }
            // upload2Cos removes a zip it sent; one it could not send goes too (a rerun zips again)
            FileUtil.deleteFile(zipPath);
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            long totalTime = System.currentTimeMillis() - executeTaskStart;
            LogUtil.debug("TaskId=%d End, total time: %d", taskID, totalTime);
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(totalTime));
        }
    }

    @Override
    public boolean checkParamValid() {
        if (data == null || fileList == null || fileList.isEmpty()) {
            return false;
        }
        urlParam = data.get("url");
        authCodeParam = data.get("authCode");
        destNameParam = data.get("destName");
        // url may be empty but not null, while authCode and destName must both be non-empty.
        if (urlParam == null || authCodeParam == null || authCodeParam.length() < 1
                || destNameParam == null || destNameParam.length() < 1) {
            return false;
        }
        // A missing or empty method is replaced by the default and written back into data, so the
        // message logged in executeTask shows the method actually used.
        if (data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        methodParam = data.get("method");
        return true;
    }
}
