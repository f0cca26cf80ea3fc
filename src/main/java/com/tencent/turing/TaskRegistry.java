/*
 * A concurrent map of tasks by integer key, returned directly so callers change it in place.
 */
package com.tencent.turing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskRegistry {
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    public Map<Integer, Task> getTasks() {
        return tasks;
    }
}
