/*
 * Static key-value helpers over one private SharedPreferences file whose name is stored
 * Base64-encoded and decoded once when the class loads. Every read and write first checks that
 * AppUtil supplies a context and that the key is non-null. If either check fails, reads return the
 * default (contains returns false) and writes do nothing. put queues the write with apply, while
 * putCommit writes synchronously with commit.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import java.nio.charset.Charset;

import static android.content.Context.MODE_PRIVATE;

public class SharedPrefUtil {

  /**
   * Holds the encoded text until the static block replaces it with the decoded UTF-8 name; if
   * decoding throws, the encoded text itself stays as the file name.
   */
  private static String sNAME_SPACE = "dGdwYQ==";

  static {
    try {
      byte[] bytes = Base64.decode(sNAME_SPACE, Base64.NO_WRAP);
      sNAME_SPACE = new String(bytes, Charset.forName("UTF-8"));
    } catch (Exception e) {
      LogUtil.e("SharedPreUtil", "[static initializer]: error to get sp name.");
    }
  }

  /**
   * Returns false both when the key is absent and when the store cannot be reached, so callers
   * cannot tell these cases apart.
   */
  public static boolean contains(String key) {
    return AppUtil.getAppContext() != null && key != null &&
      AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).contains(key);
  }

  /**
   * Without an app context, or with a null key, this returns defaultValue.
   */
  public static long get(String key, long defaultValue) {
    return AppUtil.getAppContext() != null && key != null
      ? AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).getLong(key, defaultValue)
      : defaultValue;
  }

  public static String get(String key, String defaultValue) {
    return AppUtil.getAppContext() != null && key != null
      ? AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).getString(key, defaultValue)
      : defaultValue;
  }

  public static void put(String key, long value) {
    if (AppUtil.getAppContext() != null && key != null) {
      AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).edit().putLong(key, value).apply();
    }
  }

  public static void put(String key, String value) {
    if (AppUtil.getAppContext() != null && key != null) {
      AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).edit().putString(key, value).apply();
    }
  }

  /**
   * commit blocks the calling thread until the file is written, unlike put's apply; its success
   * result is dropped.
   */
  public static void putCommit(String key, long value) {
    if (AppUtil.getAppContext() != null && key != null) {
      AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).edit().putLong(key, value).commit();
    }
  }

  public static void putCommit(String key, String value) {
    if (AppUtil.getAppContext() != null && key != null) {
      AppUtil.getAppContext().getSharedPreferences(sNAME_SPACE, MODE_PRIVATE).edit().putString(key, value).commit();
    }
  }
}
