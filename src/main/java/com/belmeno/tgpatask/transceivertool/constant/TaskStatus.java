package com.belmeno.tgpatask.transceivertool.constant;

/**
 * 任务状态: TODO waits for its first run, DOING and REDO run (again), DONE and FAILED wait to be
 * reported, UPLOAD has been reported, DISCARD ran too often.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    UPLOAD(5),
    DISCARD(6);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return this.key;
    }
}
