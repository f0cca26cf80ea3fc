/*
 * Static file helpers on plain paths, built on java.io, with reads delegated to mgpa's FileUtil.
 * Writers create missing parent directories first: saveFile goes through createFile before
 * writing, compress wraps one path for compressMultiFiles, and clearFiles recurses by depth. Apart
 * from file2ByteArray, I/O errors are caught inside.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files of the SDK, under the app's external files dir. Failures are logged and answered with
 * false, null or 0.
 */
public class FileUtil {
    private static final String TAG = "TGPATask";

    /**
     * The app's external files dir, or "" without a context or storage.
     */
    public static String getExFileDir(Context context) {
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * A null path gives false instead of an exception; checkDirExsits below does the same.
     */
    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean checkDirExsits(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * True when the directory exists afterwards.
     */
    public static boolean createDirs(String path) {
        File dir = new File(path);
        // mkdirs also makes missing parents; a regular file at the path makes this false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the file (and its directories) unless it exists; true when it exists afterwards.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                // The mkdirs result is ignored. If the parent is still missing, createNewFile
                // throws and the catch returns false.
                parent.mkdirs();
            }
            // exists is also true for a directory, which returns true here; saveFile's stream then
            // fails on it and returns false.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            LogUtil.e(TAG, "create " + path + " failed:" + e.toString());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a missing file too, so 0 does not prove the file is empty.
        return path == null ? 0L : new File(path).length();
    }

    /**
     * The file's text (UTF-8), or null when it cannot be read.
     */
    public static String getStringFromFile(String path) {
        return com.belmeno.mgpa.toolkit.util.FileUtil.readFile(path);
    }

    /**
     * Writes the text (UTF-8) over the file, making its directories.
     */
    public static boolean saveFile(String path, String content) {
        if (!createFile(path)) {
            return false;
        }
        // FileOutputStream truncates any earlier content. A null content throws
        // NullPointerException, which is not caught here.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + path + " failed:" + e.toString());
            return false;
        }
    }

    public static byte[] file2ByteArray(String path) throws IOException {
        return com.belmeno.mgpa.toolkit.util.FileUtil.readBytes(path);
    }

    /**
     * Deletes the files in the directory, and in its subdirectories down to depth levels below it
     * (1: the directory's own files only); the directories stay.
     */
    public static void clearFiles(String dirPath, int depth) {
        File[] children = new File(dirPath).listFiles();
        // A missing directory returns at once. Example: depth 2 deletes the directory's files and
        // those of its direct subdirectories; deeper levels are called with depth 0 and return.
        if (children == null || depth < 1) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearFiles(child.getPath(), depth - 1);
            } else if (!child.delete()) {
                LogUtil.w(TAG, "delete " + child.getPath() + " failed");
            }
        }
    }

    /**
     * Zips one file (its name as the entry).
     */
    public static boolean compress(String srcPath, String zipPath) {
        ArrayList<String> files = new ArrayList<>();
        files.add(srcPath);
        return compressMultiFiles(files, zipPath);
    }

    /**
     * Zips the files (each under its own name) into zipPath; false, and no zip, when one cannot be
     * read.
     */
    public static boolean compressMultiFiles(ArrayList<String> srcPaths, String zipPath) {
        // Entries are flat and named by file name only. Two sources named a.txt in different
        // folders throw a duplicate-entry ZipException, and the result is false.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (String src : srcPaths) {
                try (InputStream in = new FileInputStream(src)) {
                    // The source is opened before its entry, so an unreadable file fails before a
                    // partial entry is written.
                    zos.putNextEntry(new ZipEntry(new File(src).getName()));
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zos.write(buffer, 0, n);
                    }
                    zos.closeEntry();
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "zip " + zipPath + " failed:" + e.toString());
            // The stream is already closed when the catch runs, so the partial zip can be deleted.
            deleteFile(zipPath);
            return false;
        }
    }
}
