/*
 * Turns one log-upload request into a set of upload subtasks. checkParamValid copies the request
 * map into fields (resolved path, time window in seconds, file cap, auth codes, destination name),
 * and executeTask depends on those fields, so the check must run first. executeTask then checks
 * the task type and path rules in prepare, and collects files whose modify time falls in the
 * window. It keeps the newest ones and packs them into groups, each queued on TransceiverManager
 * as a TransferFileV2SubTask with its own auth code and numbered destination name. The outcome
 * goes into status, errorCode and the shared result map.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class TransferFileV2Task extends TNetCommandTask {
    private String urlParam = "";
    private String logPathParam = "";
    private String authCodesParam = "";
    private String destNameParam = "";
    /**
     * Window bounds in seconds since the epoch, compared against File.lastModified()/1000.
     */
    private long startTimeParam = 0;
    private long endTimeParam = 0;
    /**
     * Number of newest files kept; checkParamValid sets it within
     * 1..ConfigConsts.FILE_DEFAUT_MAXNUM.
     */
    private int maxFileNumParam = 0;
    /**
     * Seven days in milliseconds; callers divide by 1000 to get the default window length of
     * 604800 seconds.
     */
    private static final long DEFAULT_FILE_MODIFY_TIME_INTERVAL = 604800000;  // 7*24*60*60*1000
    /**
     * 80 MiB (83886080 bytes): a file above it is sent alone, and a group is closed once its total
     * exceeds it.
     */
    private static final long DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE = 80L*1024*1024;
    /**
     * Having more matched files than this fails the whole task before any trimming.
     */
    private static final int DEFAUT_TOTAL_FILE_MAX_NUM = 100;
    /**
     * A group is closed once it holds this many files, even if it is still under the size limit.
     */
    private static final int DEFAUT_TASK_FILE_MAX_NUM = 20;

    public TransferFileV2Task(String name, long taskId, String type, final Map<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(msg);

//        如果没有此参数赋予默认值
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
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));

            // Fails fast when the task type is switched off or the path breaks the
            // private-directory rule; the finally block still records the error code.
            ErrorCode pResult = prepare();
            if (pResult != ErrorCode.SUCCESS) {
                status = TaskStatus.FAILED.getKey();
                errorCode = pResult.getKey();
                return;
            }

            // 获取文件列表
            ArrayList<UploadFileInfo> fileList = getUploadFileList(logPathParam, startTimeParam, endTimeParam);
            if (fileList.size() == 0) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is empty", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            // The 100-file cap is checked against all matches before trimming to maxFileNumParam,
            // so 150 matches fail even if only 5 are wanted.
            if (fileList.size() > DEFAUT_TOTAL_FILE_MAX_NUM) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is too large, more then 100.", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }

            // 文件列表排序,取最新的文件
            Collections.sort(fileList, new Comparator<UploadFileInfo>() {
                public int compare(UploadFileInfo o1, UploadFileInfo o2){
                    return Long.compare(o2.modifyTime, o1.modifyTime);
                }
            });

            if (fileList.size() > maxFileNumParam) {
                // 去掉旧文件
                fileList.subList(maxFileNumParam, fileList.size()).clear();
            }

            LogUtil.debug("TaskId=%d, all file name: %s.", taskID, UploadFileInfo.getAllFileName(fileList));

            // 提交子任务
            long limitSize = Math.max(getAllFileSize(fileList) / 10, DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE);
            ArrayList<UploadFileInfo> destFileList = null;
            // Codes are separated by ";;" and consumed from index 1, so "a;;b;;c" yields codes b
            // and c and at most two subtasks; once codes run out the loop stops and the remaining
            // files are not queued.
            String[] authCodeArrays = authCodesParam.split(";;");
            int authIndex = 1;
            long totalGroupSize = 0;
            // destFileList is the open group; it is created lazily and reset to null after each
            // submission, so a new group starts with the next small file.
            for (int i=0; i<fileList.size() && authIndex<=authCodeArrays.length-1; i++){
                if (destFileList == null) {
                    destFileList = new ArrayList<>();
                    totalGroupSize = 0;
                }
                UploadFileInfo fileInfo = fileList.get(i);
                // A file over 80 MiB becomes its own subtask with logPath pointing at that file;
                // the open group of small files stays open across it and keeps its size total.
                if (fileInfo.fileSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE) {
                    // 大文件 不需要压缩 直接提交任务
                    ArrayList<UploadFileInfo> largeFileList = new ArrayList<>();
                    largeFileList.add(fileInfo);
                    String authCodeItem = authCodeArrays[authIndex];
                    // Names are destName plus the auth index, e.g. "logs_1", "logs_2", so each
                    // subtask gets a distinct server name.
                    String destNameItem = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authIndex);
                    String logPathItem = fileInfo.fileHandle.getPath();

                    // Each subtask gets its own copy of the request map with authCode, destName
                    // and logPath overridden, leaving data unchanged for later subtasks.
                    HashMap<String, String> newTask = new HashMap<String, String>(data);
                    newTask.put("authCode", authCodeItem);
                    newTask.put("destName", destNameItem);
                    newTask.put("logPath", logPathItem);
                    TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2SubTask(name, taskID, "log", newTask, taskScene, largeFileList));
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathItem, destNameItem);
                    authIndex += 1;
                } else {
                    // 文件已经按照修改时间 从新到旧排过序，一次无需新建文件夹压缩、直接提交任务
                    totalGroupSize += fileInfo.fileSize;
                    destFileList.add(fileInfo);

                    // Example: small files of 30, 30 and 30 MiB give totals 30, 60 and 90; the
                    // third pushes the total past 80 MiB and the three are submitted together, so
                    // a group can exceed the limit by up to one file.
                    if (totalGroupSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE || destFileList.size() >= DEFAUT_TASK_FILE_MAX_NUM) {
                        String authCodeItem = authCodeArrays[authIndex];
                        String destNameItem = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authIndex);
                        // Grouped subtasks keep the request path as logPath and carry the chosen
                        // files in their list.
                        String logPathItem = logPathParam;

                        HashMap<String, String> newTask = new HashMap<String, String>(data);
                        newTask.put("authCode", authCodeItem);
                        newTask.put("destName", destNameItem);
                        newTask.put("logPath", logPathItem);
                        TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2SubTask(name, taskID, "log", newTask, taskScene, destFileList));
                        LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathItem, destNameItem);
                        authIndex += 1;
                        destFileList = null;
                    }
                }
            }

            // Submits the last partial group only if an auth code remains; otherwise those files
            // are left out without an error.
            if (destFileList != null && destFileList.size() > 0 && authIndex <authCodeArrays.length) {
                String authCodeItem = authCodeArrays[authIndex];
                String destNameItem = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authIndex);
                String logPathItem = logPathParam;

                HashMap<String, String> newTask = new HashMap<String, String>(data);
                newTask.put("authCode", authCodeItem);
                newTask.put("destName", destNameItem);
                newTask.put("logPath", logPathItem);
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2SubTask(name, taskID, "log", newTask, taskScene, destFileList));
                LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathItem, destNameItem);
            }

            // Reported as success even when auth codes ran out before every file was queued.
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.debug("TaskId=%d Fail:%s", taskID, e.toString());
        } finally {
            //记录结果
            long totalTime = System.currentTimeMillis() - executeTaskStart;
            LogUtil.debug("TaskId=%d End, total time: %d", taskID, totalTime);
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(totalTime));
        }
    }

    /**
     * Checks the release switch for this type and the private-path rule on the resolved
     * logPathParam. It then records the raw request logPath and destName, plus network type and
     * local IPv4, in result.
     */
    private ErrorCode prepare() {
        //检查定制开关
        if( !TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
            LogUtil.e("TGPATask_Task", String.format("forbidden task type %s", type));
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
        }

        //参数检查
        if (!checkFileGDPR(logPathParam)) {
            LogUtil.debug("TaskId=%d Failed: checkFileGDPR fail", taskID);
            return ErrorCode.ERROR_PRIVATE_FILE;
        }

        result.put("filename", data.get("logPath"));
        result.put("client_path", data.get("logPath"));
        result.put("server_path", data.get("destName"));
        result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        result.put("client_addr", TransceiverManager.getInstance().localIp4);

        return ErrorCode.SUCCESS;
    }

    //检测参数合法性
    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }
        if (!data.containsKey("type")) {
            return false;
        }

        if (!data.containsKey("logPath") || data.get("logPath") == null || data.get("logPath").length() < 1) {
            return false;
        } else {
            String logPath = data.get("logPath");
            // A relative logPath is resolved under the app's external files directory from
            // FileUtil.getExFileDir.
            if( logPath.startsWith("/")) {
                logPathParam = logPath;
            } else {
                logPathParam = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + logPath;
            }
        }

        // 时间参数以秒为单位，与文件修改时间的比较一致
        long currentTime = System.currentTimeMillis() / 1000;
        try {
            if (data.containsKey("endTime")) {
                long time = Long.parseLong(data.get("endTime"));
                if (time > currentTime) {
                    endTimeParam = currentTime;
                } else {
                    endTimeParam = time;
                }
            } else {
                endTimeParam = currentTime;
            }

            if (data.containsKey("startTime")) {
                long time = Long.parseLong(data.get("startTime"));
                if (time >= endTimeParam) {
                    startTimeParam = endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL / 1000;
                } else {
                    startTimeParam = time;
                }
            } else {
                startTimeParam = endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL / 1000;
            }
        } catch (Exception e) {
            LogUtil.debug("parse start/end time exception!");
        }

        try {
            // A missing maxFileNum makes parseInt throw and lands in the catch; out-of-range and
            // unparsable values are replaced by ConfigConsts.FILE_DEFAUT_MAXNUM both in the field
            // and in data.
            int maxFileNum = Integer.parseInt(data.get("maxFileNum"));
            if (maxFileNum < 1 || maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM) {
                data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
                maxFileNumParam = ConfigConsts.FILE_DEFAUT_MAXNUM;
            } else {
                maxFileNumParam = maxFileNum;
            }
        } catch (Exception e) {
            data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
            maxFileNumParam = ConfigConsts.FILE_DEFAUT_MAXNUM;
        }

        if (!data.containsKey("authCodes") || data.get("authCodes") == null || data.get("authCodes").length() < 1) {
            return false;
        } else {
            authCodesParam = data.get("authCodes");
        }

        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1) {
            return false;
        } else {
            urlParam = data.get("url");
        }

        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1) {
            return false;
        } else {
            destNameParam = data.get("destName");
        }

        if (!data.containsKey("bucket") || data.get("bucket") == null || data.get("bucket").length() < 1) {
            data.put("bucket", "transceivertool");
        }

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    /**
     * Sums fileSize over the list in bytes; an empty list gives 0.
     */
    private long getAllFileSize(ArrayList<UploadFileInfo> fileList) {
        long fileSize = 0;
        for (UploadFileInfo item: fileList) {
            fileSize += item.fileSize;
        }
        return fileSize;
    }

    // 需要传入File的绝对地址
    // 获取绝对路径下的文件列表
    private ArrayList<UploadFileInfo> getFileList(String destPath, long startTime, long endTime) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<UploadFileInfo>();
        File f = new File(destPath);
        if (f.isFile()){
            if (checkFileModifyTime(f, startTime, endTime)) {
                uploadFileList.add(new UploadFileInfo(f));
            }
        } else if( f.isDirectory() ) {
            uploadFileList = getFileList(f, null, startTime, endTime);
        }
        return uploadFileList;
    }

    // 获取目的文件列表
    // 需要传入目标路径与正则表达式规则匹配文件名
    // destDir: 待查找的目报目录
    // filePattern: 匹配文件的规则
    private ArrayList<UploadFileInfo> getFileList(File destDir, Pattern filePattern, long startTime, long endTime) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<UploadFileInfo>();
        if (destDir != null && destDir.isDirectory()) {
            File[] dirList = destDir.listFiles();
            if (dirList == null || dirList.length == 0) {
                return uploadFileList;
            }

            for (File fileItem: dirList) {
                if( fileItem.isFile() ) {
                    if (checkFileModifyTime(fileItem, startTime, endTime)) {
                        if (filePattern == null) {
                            uploadFileList.add(new UploadFileInfo(fileItem));
                        } else if (filePattern.matcher(fileItem.getName()).matches()) {
                            uploadFileList.add(new UploadFileInfo(fileItem));
                        }
                    }
                }
            }
        }
        return uploadFileList;
    }

    private boolean checkFileModifyTime(File file, long startTime, long endTime) {
        boolean result = false;
        if (file != null) {
            // lastModified is in milliseconds; dividing brings it to seconds, and both bounds are
            // inclusive.
            long modifyTime = file.lastModified()/1000;
            if (modifyTime >= startTime && modifyTime <= endTime) {
                result = true;
            }
        }
        return result;

    }

    private ArrayList<UploadFileInfo> getUploadFileList(String filePath, long startTime, long endTime) {
        String uploadFilePath = filePath;
        // A trailing slash is stripped so the existence check and the parent split see a plain
        // path.
        if ( filePath != null && filePath.endsWith("/") ) {
            uploadFilePath = filePath.substring(0, filePath.length()-1 );
        }

        ArrayList<UploadFileInfo> fileList;
        // 如果是文件夹或这是完成文件名
        if (FileUtil.checkFileExsits(uploadFilePath)) {
            fileList = getFileList(uploadFilePath, startTime, endTime);
        } else {
            // 处理正则表达式合规则
            // 去掉文件名 判断父路径是否存在
            fileList = new ArrayList<UploadFileInfo>();
            int idx = uploadFilePath.lastIndexOf("/");
            String parentDir = uploadFilePath.substring(0, idx);
            if (FileUtil.checkDirExsits(parentDir)) {
                // 使用正则表达式匹配文件名
                String fileNameRegex = uploadFilePath.substring(idx + 1, uploadFilePath.length());
                Pattern targetFilePattern;
                try {
                    targetFilePattern = Pattern.compile(fileNameRegex);
                } catch (Exception e) {
                    LogUtil.d("TGPATask_Task", "file name compile pattern failed!");
                    return fileList;
                }

                fileList = getFileList(new File(parentDir), targetFilePattern, startTime, endTime);
            }
        }
        return fileList;
    }

    //检查GDPR保护目录
    private  boolean  checkFileGDPR(String filePath) {
        String appFilePath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String appPackageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (appFilePath == null || appFilePath.length() == 0 || appPackageName == null
                || appPackageName.length() == 0) {
            return false;
        }
        if (filePath.contains("..")) { // 不准进外面，防跳转目录
            return false;
        }
        if (!filePath.startsWith("/")){ //相对路径
            return true;
        } else if (containsPathSegment(filePath, appPackageName)) { // 增加截取包名条件（路径中需有一级目录与包名相同）
            return true;
        }
        return false;
    }

    /**
     * Exact segment match, so "com.x.app.debug" does not count for "com.x.app"; the empty segment
     * before a leading slash never matches a non-empty package name.
     */
    private static boolean containsPathSegment(String path, String segment) {
        for (String part : path.split("/")) {
            if (part.equals(segment)) {
                return true;
            }
        }
        return false;
    }
}
