/*
 * Counters are set and read by integer id, joined into one string, and loadable from a file's
 * content.
 */
package com.tencent.turing;

import java.io.File;

/**
 * Counters by id, joined into one string per statistics session.
 */
public interface CounterStore {
    void setCounter(int id, String counter);

    String getCounter(int id);

    String joinCounters();

    String generateSessionId();

    boolean loadFromFile(File file, String content);
}
