/*
 * Task that finds out which DNS resolver the device uses. It sends the Base64 form of
 * TransceiverManager's randomUrl to the configured host's enq/probe_redis endpoint and stores a
 * non-empty reply as localDns4. When the protocol type contains "6" and a local IPv6 address is
 * known, it first asks the v6 host for the public address and keeps any reply containing a colon
 * as localIp6. A non-empty reply ends the task DONE, a null or empty one ends it REDO so it can
 * run again, and any exception ends it FAILED.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends TNetCommandTask {

  public AutoDnsTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
    super();
    this.name = name;
    this.taskScene = taskScene;
    this.taskID = taskID;
    this.type = type;

    // data is a copy of msg, so the caller's map is not changed through the task; msg must be
    // non-null.
    this.data = new HashMap<String, String>();
    this.data.putAll(msg);

    this.result = new HashMap<String, String>();
    this.result.put("taskScene", taskScene);
  }

  @Override
  public void executeTask() {
    LogUtil.i(tag, "[AutoDnsTask.executeTask] Begin! ");
    try {
      HttpUtil getClient = new HttpUtil();
      // Each HTTP request here gets 3-second connect and read timeouts, and the two requests run
      // one after another.
      getClient.setmConnectTimeout(3*1000);
      getClient.setmReadTimeout(3*1000);

      if (TransceiverManager.getInstance().netprottype.contains("6")
        && TransceiverManager.getInstance().localIp6 != null
        && TransceiverManager.getInstance().localIp6.length() > 3
        ) {
        LogUtil.i(tag, "begin get v6ip http request:");
        String getIpUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getV6Host(), "enq/getip");
        String resultIp = getClient.get(getIpUrl);
        LogUtil.i(tag, "getip response:" + resultIp);
        // Only a reply containing ':' replaces localIp6, so an empty or non-address reply leaves
        // the earlier value.
        if (resultIp != null && resultIp.contains(":")) {
          TransceiverManager.getInstance().localIp6 = resultIp;
        }
      }

      String domain = TransceiverManager.getInstance().randomUrl;
      // randomUrl is non-null here only if checkParamValid passed before this run; getBytes uses
      // the platform default charset.
      String localDnsUrl = String.format("https://%s/%s?domain=%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_redis", Base64.encodeToString(domain.getBytes(), Base64.NO_WRAP));
      LogUtil.i(tag, "autodns url :" + localDnsUrl);
      Thread.sleep(2000);//等待redis缓存
      String resultDns = getClient.get(localDnsUrl);

      if (resultDns != null && resultDns.length() > 0) {
        LogUtil.i(tag, "dns response:" + resultDns);
        TransceiverManager.getInstance().localDns4 = resultDns;
        status = TaskStatus.DONE.getKey();
        errorCode = ErrorCode.SUCCESS.getKey();
      }
      else {
        LogUtil.e(tag, "Fail: autodns result is null");
        status = TaskStatus.REDO.getKey();
        errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
      }
    } catch (Exception e) {
      LogUtil.e(tag, "Fail:" + e.toString());
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
    } finally {
      LogUtil.i(tag, "Success:" + TransceiverManager.getInstance().localDns4);
    }
  }

  @Override
  public boolean checkParamValid() {
    // randomUrl is set by AutoInitTask's prepareAutoDns before that method queues this task.
    if (TransceiverManager.getInstance().randomUrl == null) {
      return false;
    } else {
      return true;
    }
  }
}
