/*
 * Runs a remote "upload files" command: resolves a path or a file-name regex to local files and
 * zips them into the app's external files directory. The zip is then uploaded through ReportBase,
 * and every outcome is recorded in the result map for reporting. checkParamValid must run before
 * executeTask, because only it copies the request values from data into the *Param fields that
 * executeTask reads. When the path matches more than one file, this task uploads nothing itself.
 * It queues one child TransferFileTask per file, up to maxFileNum, each with its own authCode and
 * destName, and those children then take the single-file path.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * 文件上传式
 */
public class TransferFileTask extends TNetCommandTask {

    /**
     * Filled only by checkParamValid from the request map; until then they hold their initial
     * values, so executeTask depends on that call having happened first.
     */
    private String logPathParam = "";
    private String authCodeParam = "";
    private String authCodesParam = "";
    private String urlParam = "";
    private String destNameParam = "";
    private String methodParam = "";
    private int maxFileNumParam = 0;
    private long maxFileSizeParam = 0L;

    /**
     * The result map is pre-filled with every report key set to an empty string, so a report has
     * the same key set even when executeTask returns at its first check. data gets its own copy of
     * msg, so later defaults written into data do not touch the caller's map.
     */
    public TransferFileTask(String name, long id, String type, Map<String, String> msg, String taskscene) {
        this.name = name;
        this.taskScene = taskscene;
        this.taskID = id;
        this.type = type;
        result = new HashMap<>();
        data = new HashMap<>();
        data.putAll(msg);
        result.put("taskScene", taskscene);
        result.put("taskid", String.valueOf(id));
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

    /**
     * Each failure check sets status and errorCode and returns early, and the finally block still
     * stamps event_code and total time for every exit path, including those early returns.
     */
    @Override
    public void executeTask() {
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));
        try {
            // The path check runs first, before any file-related fields are written to result, so
            // a rejected path leaves filename, client_path and server_path empty in the report.
            if (!checkFileGDPR(logPathParam)) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Failed: checkFileGDPR fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }

            result.put("filename", data.get("logPath"));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", data.get("destName"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            // The task type must appear in the control config's release list; otherwise the task
            // fails with a config-closed code and touches no files.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e("TGPATask_Task",
                        String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
			
            String logPath = logPathParam;

            // A relative path is resolved under the app's external files dir; checkFileGDPR
            // accepts relative paths without further checks because of this prefixing.
            if (!logPath.startsWith("/")) {
                logPath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + logPath;
            }

            // Returns existing regular files only (a directory's direct children, or regex matches
            // in the parent), so an empty list covers both "no such path" and "no matching files".
            ArrayList<UploadFileInfo> fileList = getFileListOrderByTimeDesc(logPath);
            if (fileList.size() == 0) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Failed: Get src filelist is empty", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }

            if (fileList.size() > 1) {
                // Index 0 of the split is never used; file i takes authCodes element i+1. For
                // example, "x;;a;;b" splits to 3 elements, which allows maxFileNum up to 2, with
                // file 0 using "a" and file 1 using "b". The length check guarantees the loop
                // below never indexes past the array.
                String[] authCodeArrays = authCodesParam.split(";;");
                if ((authCodeArrays.length - 1) < maxFileNumParam) {
                    LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,
                            "TaskId=%d Failed: maxFileNum=%d,authcode.size=%d", taskID, maxFileNumParam, authCodeArrays.length));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }

                // Files are taken in list order, so only the first maxFileNum entries get child
                // tasks; with destName "log.zip" the children get "log.zip_1", "log.zip_2", and so
                // on.
                for (int i = 0; i < fileList.size() && i < maxFileNumParam; i++) {
                    String authCodeItem = authCodeArrays[i + 1];
                    String destNameItem = String.format(Locale.ENGLISH, "%s_%d", destNameParam, i + 1);
                    String logPathItem = fileList.get(i).fileHandle.getPath();
                    // Copying the whole data map keeps url, authCodes, method and the other keys,
                    // so each child passes checkParamValid; only the three per-file values are
                    // overridden.
                    HashMap<String, String> newTask = new HashMap<>(data);
                    newTask.put("authCode", authCodeItem);
                    newTask.put("destName", destNameItem);
                    newTask.put("logPath", logPathItem);
                    TransceiverManager.getInstance().addTaskList(1, new TransferFileTask(name, taskID, "log", newTask, taskScene));
                    LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathItem, destNameItem));
                }
                // The parent is marked done once the children are queued; their upload results are
                // reported by the children themselves.
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
                return;
            }

            // With a single file this is just that file's size; a size of 0 fails the check below,
            // as does anything above maxFileSizeParam.
            long fileSize = getFileSize(fileList, maxFileNumParam);
            result.put("filesize", String.valueOf(fileSize));
            if ((fileSize > maxFileSizeParam) || (fileSize < 1L)) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,
                        "TaskId=%d Failed: Src fileSize is not ok: %d", taskID, fileSize));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            if ((exFileDir == null) || (exFileDir.length() == 0)) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Failed: can not get exFileDir", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }

            // Builds the zip directory under the external files dir whether or not it ends with
            // "/", e.g. "/ext/files" and "/ext/files/" both give "/ext/files/ENQSDK/zipfiles/".
            String zipPath;
            if (!exFileDir.endsWith("/")) {
                zipPath = String.format("%s/ENQSDK/zipfiles/", exFileDir);
            } else {
                zipPath = String.format("%sENQSDK/zipfiles/", exFileDir);
            }

            File zipPathFile = new File(zipPath);
            if (!zipPathFile.exists()) {
                LogUtil.v("TGPATask_Task", String.valueOf(zipPathFile.mkdirs()));
            }

            // The zip file is named after destName, so a later task with the same destName writes
            // over the same file.
            zipPath = String.format("%s%s", zipPath, destNameParam);
            errorCode = compressFile(fileList, zipPath, maxFileNumParam);
            long compressEnd = System.currentTimeMillis();
            LogUtil.v("TGPATask_Task", String.valueOf(compressEnd));
            // Success is required both from compressFile's return code and from the zip actually
            // existing on disk; either failing is reported as a compress error.
            if ((errorCode != ErrorCode.SUCCESS.getKey()) || !FileUtil.checkFileExsits(zipPath)) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,
                        "TaskId=%d Failed: Compress zip file %s", taskID, zipPath));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }

            // The compressed size is bounded separately by ConfigConsts.FILE_COMPRESS_MAXSIZE,
            // independent of the per-task source size limit.
            long zipFileSize = FileUtil.getFileSize(zipPath);
            if (zipFileSize > ConfigConsts.FILE_COMPRESS_MAXSIZE || zipFileSize < 1L) {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,
                        "TaskId=%d Failed: compressed filesize is not ok: %d", taskID, zipFileSize));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            // upload_time covers only this upload call, measured from the end of compression.
            errorCode = ReportBase.getInstance().upload2Cos(zipPath, destNameParam, urlParam, authCodeParam, methodParam);
            long uploadFileEnd = System.currentTimeMillis();
            result.put("upload_time", String.valueOf(uploadFileEnd - compressEnd));
            // A null HTTP response maps to REDO so the task can be retried, while other upload
            // errors are final failures.
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                status = TaskStatus.REDO.getKey();
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Fail:response is null(timeout) ", taskID));
            } else {
                status = TaskStatus.FAILED.getKey();
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ", taskID));
            }
        } catch (Exception ex) {
            // Any unexpected exception, including one from a null context or config, becomes a
            // generic failure; the finally block still records the code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", taskID, ex.toString()));
        } finally {
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d End ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }

    /**
     * Returns false on the first missing or empty required key (type, logPath, authCode,
     * authCodes, url, destName). Optional keys get defaults written back into data, so child tasks
     * copied from data inherit them.
     */
    @Override
    public boolean checkParamValid() {
        boolean valid = false;
        if (data == null) {
            return false;
        }

        if (!data.containsKey("type")) {
            return false;
        }
        if (!(data.containsKey("logPath") && data.get("logPath") != null && data.get("logPath").length() >= 1)) {
            return false;
        }
        logPathParam = data.get("logPath");

        if (!(data.containsKey("authCode") && data.get("authCode") != null && data.get("authCode").length() >= 1)) {
            return false;
        }
        authCodeParam = data.get("authCode");

        if (!(data.containsKey("authCodes") && data.get("authCodes") != null && data.get("authCodes").length() >= 1)) {
            return false;
        }
        authCodesParam = data.get("authCodes");

        if (!(data.containsKey("url") && data.get("url") != null && data.get("url").length() >= 1)) {
            return false;
        }
        urlParam = data.get("url");

        if (!(data.containsKey("destName") && data.get("destName") != null && data.get("destName").length() >= 1)) {
            return false;
        }
        destNameParam = data.get("destName");

        // bucket is only defaulted here and is not read anywhere else in this class.
        if (!(data.containsKey("bucket") && data.get("bucket") != null && data.get("bucket").length() >= 1)) {
            data.put("bucket", "transceivertool");
        }

        if (!(data.containsKey("method") && data.get("method") != null && data.get("method").length() >= 1)) {
            data.put("method", "tdm-binary");
        }

        methodParam = data.get("method");

        try {
            // Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric
            // value, so the catch gives the same default as an out-of-range value. For example,
            // "0", "abc" or anything above FILE_DEFAUT_MAXNUM all become FILE_DEFAUT_MAXNUM, not
            // the nearest bound.
            int maxFileNum = Integer.parseInt(data.get("maxFileNum"));
            if ((maxFileNum < 1) || (maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM)) {
                data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
                maxFileNumParam = ConfigConsts.FILE_DEFAUT_MAXNUM;
            } else {
                maxFileNumParam = maxFileNum;
            }
        } catch (Exception ex) {
            data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
            maxFileNumParam = ConfigConsts.FILE_DEFAUT_MAXNUM;
        }

        try {
            // Parsed as an int, so a size above Integer.MAX_VALUE lands in the catch and falls
            // back to FILE_DEFAUT_MAXSIZE like any other bad value.
            int maxFileSize = Integer.parseInt(data.get("maxFileSize"));
            if ((maxFileSize < 1) || (maxFileSize > ConfigConsts.FILE_DEFAUT_MAXSIZE)) {
                data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
                maxFileSizeParam = ConfigConsts.FILE_DEFAUT_MAXSIZE;
            } else {
                maxFileSizeParam = maxFileSize;
            }
        } catch (Exception ex) {
            data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
            maxFileSizeParam = ConfigConsts.FILE_DEFAUT_MAXSIZE;
        }

        // sensitiveInfo is kept as a key, but an empty value is allowed, unlike the required keys
        // above.
        if (!(data.containsKey("sensitiveInfo") && data.get("sensitiveInfo") != null)) {
            data.put("sensitiveInfo", "");
        }
        valid = true;

        return valid;
    }

    /**
     * Sums the sizes of the first maxFileNum entries in list order; e.g. sizes 300, 200 and 100
     * with maxFileNum 2 give 500.
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList, int maxFileNum) {
        long fileSize = 0;
        // An out-of-range count yields 0, which executeTask then rejects through its fileSize < 1
        // check.
        if ((maxFileNum < 1) || (maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM)) {
            return fileSize;
        }

        int count = 0;
        for (UploadFileInfo item : fileList) {
            if (count >= maxFileNum) {
                break;
            }
            fileSize += item.fileSize;
            count += 1;
        }
        return fileSize;
    }

    /***
     * input zipFile is from getExFileDir
     */
    private int compressFile(ArrayList<UploadFileInfo> fileList, String zipFile, int maxFileNum) {
        int error = ErrorCode.SUCCESS.getKey();
        File dstFile = new File(zipFile);
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            // Opening the output creates or truncates the zip at zipFile; its parent directory
            // must already exist, which executeTask ensures with mkdirs.
            zos = new ZipOutputStream(new FileOutputStream(dstFile));
            int count = 0;
            for (UploadFileInfo srcFile : fileList) {
                fis = new FileInputStream(srcFile.fileHandle);
                // Entries use only the bare file name, with no directory part, so every file lands
                // at the zip root.
                ZipEntry ze = new ZipEntry(srcFile.fileHandle.getName());
                zos.putNextEntry(ze);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                count += 1;
                // The count check comes after writing, so at least one file is always written
                // before maxFileNum can stop the loop.
                if (count >= maxFileNum) {
                    break;
                }
            }
            zos.close();
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before IOException because it is a subclass;
            // otherwise the missing-file code would never be returned.
            error = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException ex) {
            error = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return error;
    }

    /**
     * Resolves filePath in one of two ways. An existing path gives either that file or all regular
     * files directly inside that directory. A non-existing path is split into a parent directory
     * and a file-name regex.
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String filePath) {
        ArrayList<UploadFileInfo> fileList = new ArrayList<>();

        // Removes one trailing slash so the existence check and the split below see the bare path.
        String targetFilePath = filePath;
        if ((filePath != null) && (filePath.endsWith("/"))) {
            targetFilePath = filePath.substring(0, filePath.length() - 1);
        }

        if (!FileUtil.checkFileExsits(targetFilePath)) {
            // the last path segment is treated as a file name pattern inside its parent directory
            String[] pathSplitArray = targetFilePath.split("/");
            // "/a/b".split("/") gives ["", "a", "b"], so fewer than 3 parts means there is no
            // parent segment to search in and the result is empty.
            if (pathSplitArray.length < 3) {
                return fileList;
            }

            Pattern targetLastPathPattern;
            // matches() below needs the whole file name to match, e.g. "/ext/logs/app.*\.log"
            // lists files in "/ext/logs" named like "app1.log"; an invalid regex gives an empty
            // list.
            String lastPathName = pathSplitArray[pathSplitArray.length - 1];
            try {
                targetLastPathPattern = Pattern.compile(lastPathName);
            } catch (Exception ex) {
                ex.printStackTrace();
                return fileList;
            }

            // The parent is rebuilt from non-empty segments and always starts with "/", so
            // repeated slashes collapse and the result is absolute.
            StringBuilder targetParentPathBuilder = new StringBuilder();
            for (int j = 0; j < pathSplitArray.length - 1; j++) {
                if (pathSplitArray[j].length() > 0) {
                    targetParentPathBuilder.append("/").append(pathSplitArray[j]);
                }
            }
            File f = new File(targetParentPathBuilder.toString());
            // If the parent itself is a file, that file is returned and the pattern is ignored.
            if (f.isFile()) {
                fileList.add(new UploadFileInfo(f));
            } else if (f.isDirectory()) {
                File[] dirList = f.listFiles();
                if (dirList == null) {
                    return fileList;
                }

                for (File fileItem : dirList) {
                    if (!fileItem.isFile()) {
                        continue;
                    }

                    if (targetLastPathPattern.matcher(fileItem.getName()).matches()) {
                        fileList.add(new UploadFileInfo(fileItem));
                    }
                }
            }
        } else {
            File f = new File(targetFilePath);
            if (f.isFile()) {
                fileList.add(new UploadFileInfo(f));
            } else if (f.isDirectory()) {
                File[] dirList = f.listFiles();
                if (dirList == null) {
                    return fileList;
                }

                for (File fileItem : dirList) {
                    if (!fileItem.isFile()) {
                        continue;
                    }

                    fileList.add(new UploadFileInfo(fileItem));
                }
            }
        }
        // Sorting then reversing puts the list in descending order of UploadFileInfo's own
        // comparison; the maxFileNum limits elsewhere keep the entries from the front.
        Collections.sort(fileList);
        Collections.reverse(fileList);
        return fileList;
    }

    /***
     * 安全性： 路径必须在本应用路径内，不能包括..
     */
    private boolean checkFileGDPR(String filePath) {
        String appFilePath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String appPackageName = TransceiverManager.getInstance().getAppContext().getPackageName();

        // Fails closed: a missing external dir or package name, or any ".." anywhere in the path,
        // rejects it before any path is resolved.
        if (((appFilePath == null) || (appFilePath.length() == 0)) || ((appPackageName == null) || (appPackageName.length() == 0)) || (filePath.contains(".."))) {
            return false;
        }

        // An absolute path must mention the package name and also resolve inside either the parent
        // of the external files dir or the app's data dir.
        if (filePath.startsWith("/")) {
            if (!filePath.contains(appPackageName)) {
                return false;
            }
            // The parent of the external files dir is used so that sibling folders of the files
            // dir, such as cache, are also allowed.
            File appDir = new File(appFilePath).getParentFile();
            String appDataDir = TransceiverManager.getInstance().getAppContext().getApplicationInfo().dataDir;
            try {
                return ((appDir != null) && isInsideDir(appDir.getPath(), filePath))
                        || ((appDataDir != null) && (appDataDir.length() > 0) && isInsideDir(appDataDir, filePath));
            } catch (IOException ex) {
                return false;
            }
        } else {
            // Relative paths are accepted because executeTask always places them under the
            // external files dir, and ".." was already rejected.
            return true;
        }
    }

    /**
     * Compares canonical paths, so symlinks and "." segments are resolved before the prefix test.
     */
    private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = new File(filePath).getCanonicalPath();
        // Appending the separator stops a sibling with a shared prefix from passing: base
        // "/data/app" accepts "/data/app/x" but rejects "/data/app2/x".
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
}
