/*
 * File helpers that report failure through their return values (false, 0 or null) rather than
 * exceptions; readBytes is the exception and throws for its callers. readFile decodes what
 * readBytes reads, readBytes fills its buffer through readFully, and every stream opened here is
 * closed in a finally block via CloserUtil.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FileUtil {

    public static boolean checkFileExsits(String path) {
        // A null path answers false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean rename(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    /** The size of a file, or of everything under a directory; 0 for a missing path. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null when a directory can't be listed, and that counts as 0 bytes.
        // Subdirectories are summed by recursion: a folder with files of 10 and 20 bytes and a
        // subfolder holding 5 bytes gives 35.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readFile(String path) {
        try {
            return new String(readBytes(path), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.error("read file failed: %s", path);
            return null;
        }
    }

    /** The file's bytes. */
    public static byte[] readBytes(String path) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // The buffer is sized from the file's length at this moment, and readFully stops when
            // it is full, so bytes appended after this point are not read.
            byte[] data = new byte[(int) new File(path).length()];
            readFully(in, data);
            return data;
        } finally {
            CloserUtil.close(in);
        }
    }

    /** Reads until the buffer is full or the stream ends; how many bytes were read. */
    public static int readFully(InputStream in, byte[] data) throws IOException {
        int off = 0;
        // read may return fewer bytes than asked, so the loop keeps reading from the new offset
        // until the buffer is full or read returns -1 at the end of the stream. For example, a
        // 10-byte buffer filled by reads of 6 and then 4 bytes returns 10.
        for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
            off += n;
        }
        return off;
    }

    /** Lower-case hex MD5 of the file's bytes, or null when it cannot be read. */
    public static String calcMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            // The file is streamed through an 8 KB buffer, so large files never need to fit in
            // memory at once.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns the signed byte into 0-255 and %02x keeps a leading zero, so each
                // byte gives two hex digits and the digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        } finally {
            CloserUtil.close(in);
        }
    }
}
