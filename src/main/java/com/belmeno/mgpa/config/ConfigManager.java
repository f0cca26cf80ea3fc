/*
 * Lazily creates one shared settings store and fills it from an INI file. loadConfig copies the
 * bundled asset into the SDK cache directory when no cached copy exists, then parses the cached
 * copy into the shared Properties. getString, getBoolean and isDebugMode then read from it. Before
 * loadConfig runs, the properties are empty, so reads return null or false.
 */
package com.belmeno.mgpa.config;

import android.content.Context;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigManager {
    public static final String configFileName = AppConfig.FILE_PREFIX + "Config.ini";
    public static final String cachedConfigFileName = configFileName;
    public static final String assetConfigPath = AppConfig.FILE_PREFIX + File.separator
            + configFileName;
    public static final String debugKey = AppConfig.FILE_PREFIX + "_DEBUG";
    private static final String TAG = AppConfig.LOG_PREFIX + "_config";
    /**
     * volatile lets the double-checked lock in getInstance safely publish the constructed instance
     * to other threads.
     */
    private static volatile ConfigManager instance = null;
    Properties properties = new Properties();
    private Context context = AppUtil.getAppContext();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public boolean isDebugMode() {
        return getBoolean(debugKey);
    }

    public boolean getBoolean(String key) {
        String value = properties.getProperty(key);
        // Only "1" or "true" (any case) count as true; a missing key gives null, and both equals
        // calls then return false.
        return "1".equals(value) | "true".equalsIgnoreCase(value);
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public void loadConfig() {
        final String cachedConfigPath = SdkUtil.getCacheDir() + File.separator + cachedConfigFileName;
        File cachedConfigFile = new File(cachedConfigPath);
        // An existing cache file is kept as is, so later asset changes reach the cache only after
        // that file is removed.
        if (!cachedConfigFile.exists()) {
            copyAssetToFile(cachedConfigFile);
        }
        // Checked again because copyAssetToFile may fail to open the asset or may delete a partial
        // copy.
        if (cachedConfigFile.exists()) {
            loadProperties(cachedConfigFile);
        } else {
            LogUtil.print("can not find config ini in assets!");
        }
    }

    private void copyAssetToFile(File dstFile) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // The asset is opened before the existence check, so a missing asset throws here and
            // nothing is written.
            inputStream = context.getResources().getAssets().open(assetConfigPath);
            if (dstFile.exists() && dstFile.length() != 0) {
                return;
            }
            fileOutputStream = new FileOutputStream(dstFile);
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, byteCount);
            }
            fileOutputStream.flush();
        } catch (IOException e) {
            // a copy that fails partway leaves no truncated cache file behind
            if (fileOutputStream != null) {
                dstFile.delete();
            }
        } finally {
            CloserUtil.close(fileOutputStream);
            CloserUtil.close(inputStream);
        }
    }

    private void loadProperties(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // load adds to any keys already held, so calling loadConfig again overwrites matching
            // keys and keeps the others.
            properties.load(in);
        } catch (Exception e) {
            // A failure partway through parsing can leave some keys loaded.
            LogUtil.warn("load config.ini failed!");
        } finally {
            CloserUtil.close(in);
        }
    }
}
