package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class TNetCommandTask {
  public    final String	tag = "TGPATask_Task";
  public    int				    status;
  public    long          taskID;
  public    String			  name;
  public    String			  type;
  public    HashMap<String, String>	data;
  public    HashMap<String, String>	result;
  /**
   * Raised by one on every checkExecuteNum call and never reset here.
   */
  public    int           executeCount;
  public    int           errorCode;
  public    String        taskScene;

  public TNetCommandTask() {
    status = TaskStatus.TODO.getKey();
    taskID = 0;
    name = "";
    type = "";
    data = null;
    result = null;
    executeCount = 0;
    errorCode = ErrorCode.SUCCESS.getKey();
    taskScene = "";
  }

  public boolean checkPramaResult() {
    boolean bResult = true;
    if (!checkParamValid()) {
      LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkParamValid false",taskID));
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
      bResult = false;
    }
    return bResult;
  }

  public void reportResult() {
    LogUtil.i(tag, "report status=" + status);
    // Pending states and an already-sent UPLOAD produce no report; any other status, such as DONE,
    // FAILED or DISCARD, is reported.
    if(status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey()|| status == TaskStatus.TODO.getKey()) {
      return;
    }
    else {
      // the code of the last check or run: a task refused by a check never wrote one
      result.put("event_code", String.valueOf(errorCode));
      ReportBase.report(type, result);
      status = TaskStatus.UPLOAD.getKey();
    }
  }

  public boolean checkState() {
    boolean bResult = true;
    if (status == TaskStatus.TODO.getKey()) {
      status = TaskStatus.DOING.getKey();
    } else if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()) {
      status = TaskStatus.REDO.getKey();
    } else {
      LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d current status %d can not execute here,so this task is discarded!", taskID, status));
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
      bResult = false;
    }
    return bResult;
  }

  public boolean checkExecuteNum() {
    boolean bResult = true;
    // The count rises before the comparison: with a limit of 3, calls 1 to 3 pass and call 4 sees
    // 4 > 3 and discards the task.
    executeCount ++;
    if(executeCount > ConfigConsts.MAX_EXECUTE_COUNT){
      LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Discard: it has run 3 times",taskID));
      status = TaskStatus.DISCARD.getKey();
      errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
      bResult = false;
    }
    return bResult;
  }

  /**
   * The whole-number parameter key of data, or def when it is missing or outside min..max; the
   * value used is written back to data.
   */
  protected int intParam(String key, int min, int max, int def) {
    int value = def;
    try {
      // A missing key yields null, and parseInt throws on it just as on text like "abc", leaving
      // def in place.
      value = Integer.parseInt(data.get(key));
    } catch (Exception ignore) {
    }
    // The bounds are inclusive: with min 1, max 10 and def 4, an input of 0 or 11 becomes 4, while
    // 10 is kept.
    if (value < min || value > max) {
      value = def;
    }
    // Writing back normalises data, so later reads of the key see the checked value rather than
    // the raw input.
    data.put(key, String.valueOf(value));
    return value;
  }

  /**
   * The common start of a probe of host: the network facts and the sensitive data asked for go
   * into result, then the task's type must be released, host allowed and resolved. Answers the
   * first address, or null with status and errorCode set.
   */
  protected String resolveProbeTarget(String host, String sensitiveInfo) {
    // These facts go into result before any check, so a refused or unresolved probe still reports
    // them.
    result.put("domain", host);
    result.put("network_type", TransceiverManager.getInstance().netaccesstype);
    result.put("client_type", TransceiverManager.getInstance().netprottype);
    result.put("client_addr", TransceiverManager.getInstance().localIp4);
    result.put("local_dns", TransceiverManager.getInstance().localDns4);
    // sensitiveInfo must be non-null; it is split on commas into the names handed to
    // SensitiveInfoMaganer.
    result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfo.split(",")));

    if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
      LogUtil.e(tag, String.format("forbidden task type %s", name));
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
      return null;
    }
    if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(host)) {
      LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
      return null;
    }

    long dnsStart = System.currentTimeMillis();
    ArrayList<String> ips = NetUtil.getIPByLocalDns(host);
    // The resolution time is recorded even when no address comes back.
    result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStart));
    if (ips.isEmpty()) {
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
      return null;
    }
    // Only the first resolved address is probed and reported as server_addr; the rest are ignored.
    String ip = ips.get(0);
    result.put("server_addr", ip);
    return ip;
  }

  public abstract boolean checkParamValid();
  public abstract void executeTask();
}
