/*
 * Start-up task that fetches the list of probe tasks and queues them on TransceiverManager. It
 * first may start local DNS discovery through prepareAutoDns. It then uses the tasks cached by
 * TaskCacheManager if there are any and lastQueryTaskCloudTime is still 0. Otherwise it posts a
 * TaskReq to the host's enq/probe_server endpoint, parses the reply into a TaskConfig and caches
 * each returned task. addTaskList turns at most ConfigConsts.MAX_TASK_NUM configs into concrete
 * task objects chosen by name. Task count, timings, HTTP code, event code and queued IDs go into
 * result, and lastQueryTaskCloudTime is set to now.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.pipeline.SignalPipeTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileV2Task;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.json.TaskReq;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {
    /**
     * HTTP status text of the last cloud query, reported as http_code; it stays "-1" when no
     * request was sent this run.
     */
    private String httpCode = "-1";
    /**
     * Comma-joined IDs of the tasks queued in this run, each with a leading comma, for example
     * ",12,15".
     */
    private String taskIdList = "";

    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super();
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;

        this.data = new HashMap<String, String>();
        this.data.putAll(msg);

        this.result = new HashMap<String, String>();
        this.result.put("response_code", "");
        this.result.put("taskScene", taskScene);
    }

    @Override
    public void executeTask() {
        //env reset
        httpCode = "-1";
        // Resetting matters when a REDO runs the same object again; without it, IDs from the
        // earlier attempt would stay in task_list.
        taskIdList = "";
        // Ends as the number of tasks received from the cache or the cloud, -1 when the cloud
        // query fails, or 0 when no request could be built; it is reported as task_num.
        int respResultCode = 0;
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), executeTaskStart));

        //1. 获取自愿dns
        long ldnsCost = prepareAutoDns();
        // Measured over the whole run, so http_time below (this total minus ldnsCost) also covers
        // cache reads and local work.
        long initTime = 0;
        LogUtil.v(tag, String.valueOf(ldnsCost));

        //2. 获取云端配置
        //2.1 check task cache
        ArrayList<TaskConfigSub> availableCacheList = TaskCacheManager.getInstance().getAllTask();
        // The cache is used only before the first cloud query; because lastQueryTaskCloudTime is
        // set at the end of every run, later runs always go to the cloud.
        if (availableCacheList != null && availableCacheList.size() > 0 && TransceiverManager.getInstance().lastQueryTaskCloudTime == 0) {
            // Counts every cached task, although addTaskList queues at most MAX_TASK_NUM of them.
            respResultCode = availableCacheList.size();
            addTaskList(availableCacheList);
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } else {
            TaskReq ccTaskReq = new TaskReq(taskScene);
            String taskUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
              "enq/probe_server");
            String requestStr = ccTaskReq.generatePostParam();
            if (requestStr == null) {
                LogUtil.e(tag, String.format(Locale.ENGLISH,"Taskid=%d Failed,generate request info failed ", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            } else {
                LogUtil.i(tag, String.format(Locale.ENGLISH,"Taskid=%d  request_info:%s ", taskID, requestStr));
                //Send request and parse the response info
                respResultCode = queryTaskFromCloud(taskUrl, requestStr);
                // Any value other than -1 counts as success, including 0 tasks.
                if (respResultCode != -1) {
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                } else {
                    // queryTaskFromCloud set errorCode before returning -1: a null body gives REDO
                    // so the task may be retried, while a parse error is final.
                    if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                        status = TaskStatus.REDO.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH,"Taskid=%d Failed,response info is null ", taskID));
                    } else {
                        //not @ errorCode. Parse Json failed.
                        status = TaskStatus.FAILED.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH,"Taskid=%d Failed,parse response info failed ", taskID));
                    }
                }
            }
        }
        // mark time
        initTime = (System.currentTimeMillis() - executeTaskStart);
        LogUtil.i(tag, String.format(Locale.ENGLISH, "process done,cost %dms,errorCode=%d", initTime, errorCode));

        result.put("task_num", String.valueOf(respResultCode));
        result.put("ldns_time", String.valueOf(ldnsCost));
        result.put("http_time", String.valueOf(initTime - ldnsCost));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(initTime));
        result.put("http_code", httpCode);
        result.put("task_list", taskIdList);
        // Set after failures too, so a retry skips the cache path.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    @Override
    public boolean checkParamValid() {
        return true;
    }

    //Query the task config from cloud, and parse the response info into a TaskConfig
    private int queryTaskFromCloud(String url, String data) {
        TaskConfig ccTaskConfig = new TaskConfig();
        HttpUtil postClient = new HttpUtil();
        postClient.setmConnectTimeout(3 * 1000);
        postClient.setmReadTimeout(3 * 1000);

        try {
            // postWithCode returns the body under respData and the status under httpCode.
            HashMap<String, String> resMap = postClient.postWithCode(url, data);
            String res = resMap.get("respData");
            httpCode = resMap.get("httpCode");
            LogUtil.i(tag, String.format("cloudconfig response:%s", res));

            // A null body returns -1 with ERROR_HTTP_RESP_NULL, which executeTask turns into REDO.
            if (res == null) {
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return -1;
            }
            // Malformed JSON, or any exception while parsing, queuing or caching, lands in the
            // catch and gives -1 with ERROR_DATA_INIT_PARSE.
            JSONObject resJson = new JSONObject(res);
            ccTaskConfig.parseJson(resJson);
            result.put("response_code", String.valueOf(ccTaskConfig.code));
            //get public ip
            TransceiverManager.getInstance().localIp4 = ccTaskConfig.ip;
            //fill task
            addTaskList(ccTaskConfig.task);

            // Every returned task is cached under its ID as text, including tasks past the queue
            // limit and those with unsupported names.
            for (TaskConfigSub item : ccTaskConfig.task) {
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(item.taskID), item);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Parse Remote response Fail!");
            e.printStackTrace();
            errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            return -1;
        }

        // This is the full count of returned tasks, which can exceed the number actually queued.
        return ccTaskConfig.task.size();
    }

    //Create a task for each of the first 10 task configs, and add it to the task list
    private void addTaskList(List<TaskConfigSub> taskList){
        // With 15 configs and a cap of 10, indices 0 to 9 are queued; an empty list gives
        // subList(0, 0) and nothing is queued.
        int maxTaskNum = Math.min(taskList.size(), ConfigConsts.MAX_TASK_NUM);

        List<TaskConfigSub> subTask = taskList.subList(0, maxTaskNum);
        for(TaskConfigSub taskItem : subTask){
            // The ID is appended before the name is checked, so tasks with unsupported names still
            // appear in task_list.
            taskIdList = String.format(Locale.ENGLISH, "%s,%d", taskIdList, taskItem.taskID);

            // Names are matched case-insensitively, and taskItem.name must be non-null.
            if (taskItem.name.compareToIgnoreCase("ping") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new PingTask(taskItem.name, taskItem.taskID, "ping",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("boce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new BoceTask(taskItem.name, taskItem.taskID, "boce",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("httpboce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new HttpBoceTask(taskItem.name, taskItem.taskID, "httpboce",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("tracert") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TracertTask(taskItem.name, taskItem.taskID, "tracert",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("syslog") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SysLogTask(taskItem.name, taskItem.taskID, "syslog",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("log") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileTask(taskItem.name, taskItem.taskID, "log",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("log_v2") == 0) {
                // log_v2 tasks are given the type "log", so they report under the same type as
                // TransferFileTask.
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2Task(taskItem.name, taskItem.taskID, "log",taskItem.msg, taskScene));
            }else if(taskItem.name.compareToIgnoreCase("signal") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SignalPipeTask(taskItem.name, taskItem.taskID, "signal",taskItem.msg, taskScene));
            }else {
                LogUtil.i(tag, String.format("unsupport task type %s", taskItem.name));
            }
        }
    }

    /**
     * Returns the milliseconds spent resolving randomUrl. It returns 0 when the ldns switch is
     * off, when randomUrl already exists, or when localDns4 already holds a value.
     */
    private long prepareAutoDns() {
        long ldnsCost = 0;
        if (!TransceiverManager.getInstance().getBaseConfig().getLdnsSwitch()) {
            LogUtil.i(tag, "ldns has been close by baseConfig");
        } else if (TransceiverManager.getInstance().randomUrl == null) {
            // The name is a fresh UUID under the configured ldns domain and is made only while
            // randomUrl is null, so each TransceiverManager looks up a name not resolved before.
            TransceiverManager.getInstance().randomUrl = String.format("%s.%s", CosSigUtil.getUUID(),
              TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());
            if (TransceiverManager.getInstance().localDns4 != null && TransceiverManager.getInstance().localDns4.length() > 1) {
                //已经获取dns并缓存
            } else {
                LogUtil.i(tag, String.format("randomUrl = %s", TransceiverManager.getInstance().randomUrl));
                long getLDnsStart = System.currentTimeMillis();
                try {
                    // The blocking lookup runs first, and AutoDnsTask is queued only if it does
                    // not throw; on failure nothing is queued, but the time spent is still
                    // counted.
                    LogUtil.i(tag, InetAddress.getByName(TransceiverManager.getInstance().randomUrl).toString());
                    TransceiverManager.getInstance().addTaskList(-1, new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>(), taskScene));
                } catch (Exception e) {
                    LogUtil.i(tag, "InetAddress.getByName timeout");
                }
                ldnsCost = (System.currentTimeMillis() - getLDnsStart);
                LogUtil.i(tag, String.format(Locale.ENGLISH, "getByName cost time is %d", ldnsCost));
            }
        }
        return ldnsCost;
    }
}
