/*
 * Looks system properties up by reflection and answers the default for an empty key or whenever
 * the lookup fails, so callers never see an exception.
 */
package com.belmeno.mgpa.toolkit.util;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties.
 */
public class SysProperty {

    public static String getProp(String key) {
        return getProp(key, "");
    }

    public static String getProp(String key, String defaultValue) {
        if (StringUtil.isEmpty(key)) {
            return defaultValue;
        }
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            // get is a static method, so invoke takes null as its receiver.
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
