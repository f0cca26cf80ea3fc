/*
 * Holds one pre-download file's config info and file name together with integer status and
 * progress values that callers set and read; the class itself places no range or meaning on those
 * numbers.
 */
package com.belmeno.mgpa.predownload.mover;

import com.belmeno.mgpa.config2.PreDownloadConfig3;

public class DownloadTask {

    PreDownloadConfig3.FileInfo info;

    String fileName;

    int status;

    int progress;


    public DownloadTask(PreDownloadConfig3.FileInfo fileInfo, String fileName) {
        this.info = fileInfo;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public PreDownloadConfig3.FileInfo getInfo() {
        return info;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }
}
