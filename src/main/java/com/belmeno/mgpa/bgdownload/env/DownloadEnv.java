/*
 * Static helpers for the pre-download service. The download directory is built from the app's
 * external files directory, the server URL comes from manifest meta-data with a trailing slash
 * cut, and free space comes from StatFs.
 */
package com.belmeno.mgpa.bgdownload.env;

import android.os.StatFs;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.File;
import java.util.Locale;

/**
 * Where the pre-download service works: its server (cloud config, job list and reports), named
 * by the application's meta-data {@value #META_SERVER_URL}, and its download directory,
 * TGPA/PreDownload under the app's external files directory (the SDK's pre-download directory).
 */
public class DownloadEnv {
    private static final String TAG = "MGPA-DownloadEnv";
    public static final String META_SERVER_URL = "MGPA.PreDownload.ServerUrl";

    /** Makes the download directory. */
    public static void init() {
        File dir = new File(getDownloadDir());
        // exists is checked first because mkdirs returns false for a directory that is already
        // there, so only a real failure is logged.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.e(TAG, "[init]: can not make " + dir);
        }
    }

    /** The server's base URL, without a trailing "/"; "" when the meta-data is missing. */
    public static String getServerUrl() {
        String url = AppUtil.getMetaString(META_SERVER_URL);
        // Only one trailing slash is cut: "a/b//" becomes "a/b/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getDownloadDir() {
        return AppUtil.getAppExFilesDir() + File.separator + "TGPA" + File.separator + "PreDownload";
    }

    /** Free bytes of the storage that holds the download directory. */
    public static long getAvailableSpace() {
        try {
            // Measured on the external files directory itself, on the same storage as the download
            // subdirectory. Any error is reported as 0 free bytes.
            return new StatFs(AppUtil.getAppExFilesDir()).getAvailableBytes();
        } catch (Exception e) {
            LogUtil.e(TAG, "[getAvailableSpace]: " + e.getMessage());
            return 0;
        }
    }

    /** A speed in bytes per second as text, e.g. "512B/s", "1.5KB/s", "2.0MB/s". */
    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + "B/s";
        }
        if (bytesPerSecond < 1024 * 1024) {
            // For example, 1536 gives 1536 / 1024 = 1.5, printed "1.5KB/s". Locale.ENGLISH keeps
            // the decimal point a dot.
            return String.format(Locale.ENGLISH, "%.1fKB/s", bytesPerSecond / 1024f);
        }
        return String.format(Locale.ENGLISH, "%.1fMB/s", bytesPerSecond / (1024f * 1024f));
    }
}
