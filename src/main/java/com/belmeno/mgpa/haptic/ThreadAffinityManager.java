/*
 * Pins threads to CPU cores through native calls in response to tid events. Each event key selects
 * the light-thread cores, the thread cores or all cores from the thread affinity config, and the
 * tid is then passed on to MessageDispatcher. Events arrive one at a time through dispatchTidEvent
 * or in bulk through dispatchTidMap, and other keys are ignored. reportAffinity reads a thread's
 * current mask and reports it with the tid and key.
 */
package com.belmeno.mgpa.haptic;

import android.os.Build;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.report.BeaconReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程绑核
 * 数据key
 * DataKey.LIGHT_THREAD_TID 轻量线程，绑定到配置的轻量核
 * DataKey.THREAD_TID  线程，绑定到配置的线程核
 * DataKey.RESET_THREAD_TID 重置绑核，就是全部cpu都参与到执行
 * */
public final class ThreadAffinityManager {
  private static volatile ThreadAffinityManager instance = null;
  
  private ThreadAffinityManager() {
    
  }
  
  /**
   * Double-checked locking: the volatile field makes the fully built instance visible to threads
   * that pass the first null check.
   */
  public static ThreadAffinityManager getInstance() {
    if (instance == null) {
      synchronized (ThreadAffinityManager.class) {
        if (instance == null) {
          instance = new ThreadAffinityManager();
        }
      }
    }
    return instance;
  }
  
  private boolean setAffinity(int tid, int[] cores, int cpuCount) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return MGPANative.setThreadAffinity(tid, cores, cpuCount);
    } else {
      return false;
    }
  }
  
  /**
   * Returns -1 below KitKat, and reportAffinity reports that value as it is.
   */
  private long getAffinity(int tid, int cpuCount) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return MGPANative.getThreadAffinity(tid, cpuCount);
    } else {
      return -1;
    }
  }
  
  private void handleTidAction(int key, int tid) {
    // Without a config no affinity changes, but the tid is still dispatched, since that call sits
    // outside this check.
    if (ConfigManager.getInstance().configs.threadAffinityConfig != null) {
      if (key == DataKey.LIGHT_THREAD_TID.getValue()) {
        setAffinity(tid, ConfigManager.getInstance().configs.threadAffinityConfig.lightThreadCores,
            ConfigManager.getInstance().configs.threadAffinityConfig.cpuCount);
      } else if (key == DataKey.THREAD_TID.getValue()) {
        setAffinity(tid, ConfigManager.getInstance().configs.threadAffinityConfig.threadCores,
            ConfigManager.getInstance().configs.threadAffinityConfig.cpuCount);
        } else if (key == DataKey.RESET_THREAD_TID.getValue()) {
          resetAffinity(tid, ConfigManager.getInstance().configs.threadAffinityConfig.cpuCount);
        }
      }
      MessageDispatcher.getInstance().dispatchTid(key, tid);
    }
  
  /**
   *重置绑核,所有核上都写入，即全部cpu都参与到执行
   * */
  private boolean resetAffinity(int tid, int cpuCount) {
    // For a cpuCount of 4 this builds {0,1,2,3}. A cpuCount of 0 gives an empty array.
    int[] cpuArray = new int[cpuCount];
    for (int i = 0; i < cpuCount; i++) {
      cpuArray[i] = i;
    }
    return setAffinity(tid, cpuArray, cpuCount);
  }
  
  /**
   *上报绑核数据     */
  public void reportAffinity(int key, int tid) {
    // Falls back to a count of 10 CPUs when no config is loaded.
    long affinity = getAffinity(tid,
        ConfigManager.getInstance().configs.threadAffinityConfig != null ? ConfigManager.getInstance().configs.threadAffinityConfig.cpuCount : 10);
    HashMap<String, String> messageMap = new HashMap<>();
    messageMap.put("affinity", String.valueOf(affinity));
    messageMap.put("tid", String.valueOf(tid));
    messageMap.put("key", String.valueOf(key));
    BeaconReporter.reportAffinity(messageMap);
  }
  
  public void dispatchTidEvent(int key, String value) {
    if (key == DataKey.LIGHT_THREAD_TID.getValue()
        || key == DataKey.THREAD_TID.getValue()
        || key == DataKey.RESET_THREAD_TID.getValue()) {
      // A non-numeric value throws NumberFormatException to the caller; dispatchTidMap catches it
      // for each entry.
      handleTidAction(key, Integer.parseInt(value));
    }
  }
  
  /**
   * Keys and values must be decimal strings. A bad entry is skipped; the rest still go through.
   */
  public void dispatchTidMap(HashMap<String, String> dataMap) {
    for (Map.Entry<String, String> entry : dataMap.entrySet()) {
      try {
        dispatchTidEvent(Integer.parseInt(entry.getKey()), entry.getValue());
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
  }
}
