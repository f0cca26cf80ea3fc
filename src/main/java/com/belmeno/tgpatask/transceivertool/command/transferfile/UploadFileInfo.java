/*
 * Snapshots a file's handle, millisecond modify time and byte length at construction, for the
 * transfer task to sort, group and log.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import java.io.File;
import java.util.ArrayList;

class UploadFileInfo implements Comparable<UploadFileInfo> {
    public File fileHandle;
    public long modifyTime;
    public long fileSize;

    UploadFileInfo(File fileHandle) {
        this.fileHandle = fileHandle;
        this.modifyTime = fileHandle.lastModified();
        this.fileSize = fileHandle.length();
    }

    @Override
    public int compareTo(UploadFileInfo o) {
        return Long.compare(this.modifyTime, o.modifyTime);
    }

    /**
     * Joins names each followed by ";", e.g. "a.log;b.log;".
     */
    public static String getAllFileName(ArrayList<UploadFileInfo> fileList) {
        StringBuilder fileNameBuilder = new StringBuilder();
        for (UploadFileInfo item: fileList) {
            fileNameBuilder.append(item.fileHandle.getName()).append(";");
        }
        return fileNameBuilder.toString();
    }
}
