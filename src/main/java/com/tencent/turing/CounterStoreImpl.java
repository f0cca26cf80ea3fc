/*
 * Holds counters as strings keyed by slot index, flattens slots 0 to 9 into one
 * underscore-separated string, and folds such strings back in by adding per slot. It also creates
 * a session id on first request and returns that same id for the rest of the instance's lifetime.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

public class CounterStoreImpl implements CounterStore {

  private HashMap<Integer, String> counters = new HashMap<Integer, String>();
  private String sessionId = null;

  public void setCounter(int id, String counter) {
    if (counters != null) {
      counters.put(Integer.valueOf(id), counter);
    }
  }

  /**
   * Always emits exactly ten fields (slots 0 to 9), using an empty field for a missing slot; e.g.
   * {0:"3", 2:"5"} gives "3__5" followed by seven underscores. Returns null when no counter is
   * set.
   */
  public String joinCounters() {
    String counter = null;
    if (counters != null && !counters.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 10; i++) {
        String value = counters.get(i);
        if (TextUtils.isEmpty(value)) {
          value = "";
        }

        if (i != 0) {
          sb.append("_");
        }

        sb.append(value);
      }

      counter = sb.toString();
    }

    return counter;
  }

  public String generateSessionId() {
    if (TextUtils.isEmpty(sessionId)) {
      sessionId = "cs_" + "" + (System.currentTimeMillis());
    }
    return sessionId;
  }

  public String getCounter(int id) {
    String res;
    if (counters == null || !counters.containsKey(id)) {
      res = null;
    } else {

      res = counters.get(id);
    }

    return res;
  }

  public boolean mergeCounters(String counter) {
    boolean res = false;
    if (!TextUtils.isEmpty(counter)) {
      // Limit -1 keeps trailing empty fields so positions stay aligned. Empty fields are skipped
      // and the others are stored or added; e.g. {0:"2"} merged with "3__4" becomes {0:"5",
      // 2:"4"}. A non-numeric field makes Integer.valueOf throw.
      String[] fields = counter.split("_", -1);

      for (int i = 0; i < fields.length; i++) {
        if (!TextUtils.isEmpty(fields[i])) {
          String current = counters.get(i);
          if (TextUtils.isEmpty(current)) {
            counters.put(i, fields[i]);
          } else {
            int sum = Integer.valueOf(current).intValue() + Integer.valueOf(fields[i]).intValue();
            counters.put(i, String.valueOf(sum));
          }
        }
      }

      res = true;
    }

    return res;
  }

  public boolean loadFromFile(File file, String content) {
    boolean res;
    // Only files whose name contains "cs_", the prefix generateSessionId uses, are merged.
    if (!TextUtils.isEmpty(content) && file != null && file.getName().contains("cs_")) {
      res = mergeCounters(content);
    } else {
      res = false;
    }

    return res;
  }
}
