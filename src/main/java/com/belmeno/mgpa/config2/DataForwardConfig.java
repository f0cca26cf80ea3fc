/*
 * Holds a set of int data keys read from a JSON array and answers whether a given key is among
 * them.
 */
package com.belmeno.mgpa.config2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * The game data keys whose values the SDK forwards to its report.
 */
public class DataForwardConfig {
    private final Set<Integer> keys = new HashSet<>();

    /** A null or empty array, or one without a numeric key, returns false. */
    public boolean load(JSONArray array) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            // MIN_VALUE marks an entry that optInt cannot read as a number, and such entries are
            // skipped; for example, [3, "x", 12, 3] loads {3, 12}, with the duplicate collapsing
            // in the set.
            int key = array.optInt(i, Integer.MIN_VALUE);
            if (key != Integer.MIN_VALUE) {
                keys.add(key);
            }
        }
        return !keys.isEmpty();
    }

    public boolean isForwardKey(int key) {
        return keys.contains(key);
    }
}
