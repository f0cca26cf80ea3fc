/*
 * Pairs a pointer id with its TouchEvent and a ready flag; id and event are fixed, and only ready
 * changes.
 */
package com.tencent.turing;

/**
 * A pointer waiting in TouchTracker2's queue, by pointer id.
 */
public class QueueItem {
    private final int id;
    private final TouchEvent event;
    /**
     * volatile, so a change made on one thread is seen by reads on another thread without locking.
     */
    private volatile boolean ready;

    public QueueItem(int id, boolean ready, TouchEvent event) {
        this.id = id;
        this.ready = ready;
        this.event = event;
    }

    public int getId() {
        return id;
    }

    public TouchEvent getEvent() {
        return event;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
