/*
 * Makes random UUID strings and lower-case hex MD5 digests. md5 answers null if the digest cannot
 * be made, and getFileMD5 hands the file to mgpa's FileUtil.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Ids and digests for events and uploads.
 */
public class CosSigUtil {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String getFileMD5(String path) {
        return com.belmeno.mgpa.toolkit.util.FileUtil.calcMD5(new File(path));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff keeps negative bytes positive: byte -1 becomes 255, printed "ff", so a
            // 16-byte digest gives 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
