package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.monitor.ProcessWatcher;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 线程名监控
 * 按云控下发的正则匹配本进程的线程名，命中的线程 tid 作为 LIGHT_THREAD_TID 分发
 * */
public class ThreadNameWatcher {

    private Pattern namePattern;  //正则表达式
    private ProcessWatcher watcher;
    private static volatile ThreadNameWatcher instance = null;

    /**
     * Without a cloud pattern no watcher is created, so the instance does nothing and stop() is a
     * no-op. The pattern is read once per instance, when getInstance first creates it or restart
     * replaces it.
     */
    private ThreadNameWatcher() {
        if (CloudCtrl.getNamePattern() != null) {
            namePattern = Pattern.compile(CloudCtrl.getNamePattern());
            watcher = new ProcessWatcher(android.os.Process.myPid(), ConfigManager.getInstance().configs.watchInterval) {
                @Override
                public void onProcessMap(Map<Integer, String> processMap) {
                    for (Map.Entry<Integer, String> thread : processMap.entrySet()) {
                        Matcher matcher = namePattern.matcher(thread.getValue());
                        // find() matches anywhere in the thread name; anchor the pattern for a
                        // whole-name match. A matching thread is dispatched again on every
                        // onProcessMap callback.
                        if (matcher.find()) {  //线程名匹配正则
                            MessageDispatcher.getInstance().
                                    dispatchTidValue(DataKey.LIGHT_THREAD_TID.getValue(), String.valueOf(thread.getKey()));
                        }
                    }
                }
            };
        }
    }

    public static ThreadNameWatcher getInstance() {
        if (instance == null) {
            synchronized (ThreadNameWatcher.class) {
                if (instance == null) {
                    instance = new ThreadNameWatcher();
                }
            }
        }
        return instance;
    }


    /**
     * Stops the running watcher and puts in its place one built on the rules held now.
     */
    public static synchronized void restart() {
        if (instance != null) {
            instance.stop();
        }
        instance = new ThreadNameWatcher();
    }

    public void stop() {
        if (watcher != null) {
            watcher.stop();
        }
    }

}
