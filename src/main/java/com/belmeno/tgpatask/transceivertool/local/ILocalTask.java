/*
 * Contract for a local task: exceuteLocalTask takes parsed parameters, an id and the callback for
 * the later answer, while checkParam takes the raw string map.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * 本地任务: checks its parameters and starts; the answer comes later through the callback.
 */
public interface ILocalTask {
    /**
     * Returns an ErrorCode key: SUCCESS when the task was started.
     */
    int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback);

    int checkParam(HashMap<String, String> extraData);
}
