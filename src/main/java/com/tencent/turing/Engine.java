/*
 * Builds a TaskRegistry per engine and fills it in the constructor, so each new Engine's registry
 * starts out holding one GestureHost under key 10.
 */
package com.tencent.turing;

/**
 * The master engine's parts, by key: the GestureHost at TASK_GESTURE.
 */
public class Engine {
    public static final int TASK_GESTURE = 10;
    private final TaskRegistry taskRegistry = new TaskRegistry();

    public Engine() {
        taskRegistry.getTasks().put(TASK_GESTURE, new GestureHost());
    }

    public TaskRegistry getTaskRegistry() {
        return taskRegistry;
    }
}
