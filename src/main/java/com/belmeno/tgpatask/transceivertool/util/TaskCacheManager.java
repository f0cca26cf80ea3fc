/*
 * Persists the tasks handed out by the server as one JSON file per task id and reloads them in
 * release order. init resolves the cache directory once from the manager's app context; until that
 * succeeds, adding and reading do nothing and reading returns an empty list. Every public method
 * is synchronized on the singleton, so saves, deletes and directory scans never interleave.
 * getAllTask both reads and prunes: an entry that cannot be read or parsed, or that has expired,
 * is deleted as the scan goes.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Keeps the tasks the server handed out on disk (ENQSDK/taskcache/&lt;taskID&gt;, their raw JSON)
 * until they have run or their release time is more than the cloud's taskStorageTime (seconds)
 * ago, so tasks a process did not finish run in the next one. Adding and reading follow the
 * cloud's task-cache switch.
 */
public class TaskCacheManager {
    private static final String TAG = "TGPATask";
    /**
     * Null until init succeeds; every method checks it before touching the disk.
     */
    private String cacheDir = null;

    private TaskCacheManager() {
    }

    public static TaskCacheManager getInstance() {
        return TaskCacheManagerInstance.INSTANCE;
    }

    /**
     * Needs the manager's context: the cache lives under the app's external files dir.
     */
    public synchronized void init() {
        String exDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        // With no external files dir, cacheDir stays null and the cache stays off until init is
        // called again and succeeds.
        if (exDir.length() == 0) {
            LogUtil.e(TAG, "task cache: no files dir");
            return;
        }
        cacheDir = exDir + "/ENQSDK/taskcache";
        FileUtil.createDirs(cacheDir);
    }

    private boolean available() {
        // The cloud switch is read on each call, so turning it off stops both saving and reading
        // at once.
        return cacheDir != null && TransceiverManager.getInstance().getControlConfig().getTaskCacheAvailable();
    }

    public synchronized void addTaskCache(String taskId, TaskConfigSub task) {
        String json = task.generateJsonString();
        // A task that fails to serialize is skipped. The file name is the task id, so adding the
        // same id again overwrites the entry.
        if (available() && json != null) {
            FileUtil.saveFile(cacheDir + "/" + taskId, json);
        }
    }

    public synchronized void delTask(String taskId) {
        // Deleting needs only the directory, not the cloud switch, so finished tasks are removed
        // even while the switch is off.
        if (cacheDir != null) {
            FileUtil.deleteFile(cacheDir + "/" + taskId);
        }
    }

    /**
     * The cached tasks still within their storage time, oldest release first; expired ones are
     * removed.
     */
    public synchronized ArrayList<TaskConfigSub> getAllTask() {
        ArrayList<TaskConfigSub> tasks = new ArrayList<>();
        File[] files = available() ? new File(cacheDir).listFiles() : null;
        if (files == null) {
            return tasks;
        }
        // The 1000L keeps the product in long arithmetic. With a taskStorageTime of 86400, oldest
        // is now minus 86,400,000 ms, and a task released exactly at that instant is kept because
        // the test is >=.
        long oldest = System.currentTimeMillis()
                - TransceiverManager.getInstance().getControlConfig().getTaskStorageTime() * 1000L;
        for (File file : files) {
            TaskConfigSub task = new TaskConfigSub();
            try {
                String json = FileUtil.getStringFromFile(file.getPath());
                // Only a readable, parsable, unexpired entry reaches continue; every other path,
                // an exception included, falls through to the deletion below.
                if (json != null && task.parseJson(new JSONObject(json)) && task.releaseTime >= oldest) {
                    tasks.add(task);
                    continue;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "task cache: bad entry " + file.getName());
            }
            LogUtil.i(TAG, "task cache: drop " + file.getName());
            FileUtil.deleteFile(file.getPath());
        }
        // Ascending by releaseTime, so the oldest task runs first; Collections.sort is stable, so
        // equal times keep their listing order.
        Collections.sort(tasks, new Comparator<TaskConfigSub>() {
            @Override
            public int compare(TaskConfigSub a, TaskConfigSub b) {
                return Long.compare(a.releaseTime, b.releaseTime);
            }
        });
        return tasks;
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class TaskCacheManagerInstance {
        private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    }
}
