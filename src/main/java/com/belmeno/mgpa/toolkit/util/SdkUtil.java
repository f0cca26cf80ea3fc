/*
 * Builds the SDK's on-disk paths under the app's external files directory, a cache folder named
 * from AppConfig with Log and PreDownload subfolders, and manages the debug log there.
 * createNewDebugLogFile deletes any existing vmpdebug.log, so backupOldDebugLogFile must run first
 * to keep it.
 */
package com.belmeno.mgpa.toolkit.util;

import com.belmeno.mgpa.cloud.CloudConfigRequest;
import com.belmeno.mgpa.common.AppConfig;

import java.io.File;
import java.util.Locale;

public class SdkUtil
{
    /**
     * Number of numbered backups kept; whatever was in vmpdebug-5.log is lost on the next
     * rotation.
     */
    private static final int LOG_FILE_MAX_NUM = 5;
    public static final String DEFAULT_DEBUG_LOG_FILE = "vmpdebug.log";
    public static final String SP_KEY_USER_OPEN_ID = AppConfig.name + "OID";

    public static String getCacheDir()
    {
        return AppUtil.getAppExFilesDir() + File.separator + AppConfig.name;
    }

    public static String getLogDir()
    {
        return getCacheDir() + File.separator + "Log";
    }

    public static String getDomain()
    {
        return CloudConfigRequest.getDomain();
    }

    public static String getPreDownloadDir()
    {
        return getCacheDir() + File.separator + "PreDownload";
    }

    public static String getDefaultDebugLogFile()
    {
        return getLogDir() + File.separator + DEFAULT_DEBUG_LOG_FILE;
    }

    // Rotates existing logs: vmpdebug.log -> vmpdebug-1.log, vmpdebug-1.log -> vmpdebug-2.log, ...
    public static void backupOldDebugLogFile()
    {
        String log_dir = SdkUtil.getLogDir();
        String _debugLogPath = log_dir + File.separator + DEFAULT_DEBUG_LOG_FILE;
        // Counting down moves each file before its slot is refilled: at i=5, vmpdebug-4.log
        // becomes vmpdebug-5.log, and at i=1 the live log becomes vmpdebug-1.log.
        for (int i = LOG_FILE_MAX_NUM; i > 0; i--) {
            String old_path;
            if (i == 1) {
                old_path = _debugLogPath;
            } else {
                old_path = log_dir + File.separator + String.format(Locale.ENGLISH, "%s-%d.log", SdkUtil.DEFAULT_DEBUG_LOG_FILE.replace(".log", ""), i-1);
            }
            if (FileUtil.checkFileExsits(old_path)) {
                String new_path = log_dir + File.separator + String.format(Locale.ENGLISH, "%s-%d.log", SdkUtil.DEFAULT_DEBUG_LOG_FILE.replace(".log", ""), i);
                if (FileUtil.checkFileExsits(new_path)) {
                    // Clears the destination so the rename targets a free name.
                    FileUtil.deleteFile(new_path);
                }
                boolean ret = FileUtil.rename(old_path, new_path);
                // A failed rename is only logged; the remaining slots are still processed.
                if (!ret) {
                    LogUtil.error("rename log file failed! file: " + old_path  + " , new file: " + new_path);
                }
            }
        }
    }

    public static void createNewDebugLogFile()
    {
        String _debugLogPath = SdkUtil.getLogDir() + File.separator + DEFAULT_DEBUG_LOG_FILE;

        try {
            if (FileUtil.checkFileExsits(_debugLogPath)) {
                FileUtil.deleteFile(_debugLogPath);
            }
            File f = new File(_debugLogPath);
            // The file is handed to LogUtil only when createNewFile reports creating it; otherwise
            // the log target is unchanged, and any exception is printed and swallowed.
            if (f.createNewFile()) {
                LogUtil.setPrintFilePath(f);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static boolean enableTestModeByLocalFile() {
        // Only the presence of this file is checked, not its content.
        String local_test_sign = SdkUtil.getCacheDir() + "/vmpdebug";
        return FileUtil.checkFileExsits(local_test_sign);
    }
}
