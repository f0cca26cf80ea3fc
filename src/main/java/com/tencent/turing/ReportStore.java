/*
 * A FileStore for crash reports, keyed by type, time and a counter.
 */
package com.tencent.turing;

import java.io.File;
import java.util.List;

/**
 * Crash reports, each under the key "type_time_n".
 */
public class ReportStore extends FileStore {
    /**
     * Keeps keys unique within one millisecond, and synchronized save guards its increment.
     */
    private int sequence;

    public ReportStore(File dir) {
        super(dir);
    }

    public synchronized boolean save(int type, ReportItem item) {
        byte[] value = CodecUtil.serialize(item);
        return value != null && write(type + "_" + System.currentTimeMillis() + "_" + (sequence++), value);
    }

    public List<String> getKeys(int type) {
        // The trailing underscore means type 1 lists "1_" keys but not "11_" keys.
        return keys(type + "_");
    }

    /**
     * The stored report's bytes, or null.
     */
    public byte[] decode(String key) {
        return read(key);
    }
}
