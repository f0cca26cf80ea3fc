/*
 * Maps the type strings of local tasks to constants, with UNKNOWN as the fallback for anything
 * that does not match.
 */
package com.belmeno.tgpatask.transceivertool.local;

/**
 * 本地任务类型: a one-shot task or a long-running monitor.
 */
public enum LocalTaskType {
    UNKNOWN("unknown"),
    TASK("task"),
    MONITOR("monitor");

    private final String type;

    LocalTaskType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Exact, case-sensitive match; null or unmatched input gives UNKNOWN.
     */
    public static LocalTaskType getByType(String type) {
        // Linear scan over all constants; "unknown" itself matches UNKNOWN here, so it ends the
        // same way as unmatched input.
        for (LocalTaskType result : values()) {
            if (result.getType().equals(type)) {
                return result;
            }
        }
        return UNKNOWN;
    }
}
