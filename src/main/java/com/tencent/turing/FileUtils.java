/*
 * Reads and writes whole files as byte arrays, closing streams on every path. Failures come back
 * as null or false rather than exceptions.
 */
package com.tencent.turing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean deleteFile(String path) {
        // False for a null path, as well as when the delete fails.
        return path != null && new File(path).delete();
    }

    /**
     * Null when the file cannot be read.
     */
    public static byte[] readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Writes through a temporary file, so a reader never sees half a file.
     */
    public static boolean writeFile(File file, byte[] data) {
        File parent = file.getParentFile();
        // Missing parent folders are created first; if that fails, nothing is written.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // The data goes to a sibling ".tmp" file, and the target changes only when the rename
        // succeeds.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
        } catch (IOException e) {
            return false;
        } finally {
            // The stream is closed before the rename, so the renamed file holds all the bytes.
            close(out);
        }
        // The result reports whether the rename succeeded.
        return temp.renameTo(file);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // An error while closing is swallowed so it cannot hide the method's result.
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
