/*
 * Holds a task's byte range and reports how many bytes of it are still left to fetch.
 */
package com.tencent.tkd.downloader.slice;

/**
 * One byte range of a task's file, fetched with its own Range request. Both ends are inclusive
 * file offsets; rangeLeft moves on to the next byte to fetch as bytes arrive, so the slice is done
 * once rangeLeft passes rangeRight.
 */
public class Slice {
    public final int taskId;
    public final int index;
    /**
     * Volatile, so a thread reading progress sees each new value written by the fetching thread.
     */
    public volatile long rangeLeft;
    public final long rangeRight;

    public Slice(int taskId, int index, long rangeLeft, long rangeRight) {
        this.taskId = taskId;
        this.index = index;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
    }

    /** Bytes still to fetch. */
    public long remaining() {
        // The ends are inclusive: range 0..99 with rangeLeft 0 gives 100; once rangeLeft reaches
        // 100 the difference is 0, and max clamps any overshoot to 0.
        return Math.max(0, rangeRight - rangeLeft + 1);
    }
}
