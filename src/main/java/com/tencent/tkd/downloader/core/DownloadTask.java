/*
 * Holds one download's fields and carries it through a run: detect or reload the byte ranges,
 * fetch each range on its own thread into one shared RandomAccessFile, then rename the temp file
 * or record why the run stopped. A run leaves through complete when every slice ended with no
 * stop, or through finish after a pause, delete or failure. stopAs, set under lock by pause,
 * delete or the first failure, is the one flag every loop checks, and active counts slice threads
 * still going so the run thread can wait on them. Status changes go through changeStatus, which
 * writes the store and then calls the listener run was given.
 */
package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadPriority;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.DownloadType;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.db.DownloadStore;
import com.tencent.tkd.downloader.db.DownloadTable.Columns;
import com.tencent.tkd.downloader.slice.Slice;
import com.tencent.tkd.downloader.utils.Logger;
import com.tencent.tkd.downloader.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One download: its stored fields, and the run that fetches its slices over HTTP into
 * folderPath/tempFileName and renames that to folderPath/fileName when all bytes are in. Every
 * change of state is written to the store before listeners hear of it.
 */
public class DownloadTask {
    private static final String LOG_TAG = "TKD_DOWN::DownloadTask";
    /**
     * Each read takes at most this many bytes, and never more than the slice has left.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Applies to the connect and to each read separately; a longer stall throws and fails the
     * task.
     */
    private static final int TIMEOUT_MS = 15000;
    /** PROGRESS is told when the percentage changes, and at least this often. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final DownloadStore store;
    private final int taskId;
    private final String url;
    private final String fileName;
    private final String folderPath;
    private final String cookie;
    private final String referer;
    private final String packageName;
    private final String businessId;
    private final DownloadPriority priority;
    private final String fileMd5;
    private final NetworkPolicy networkPolicy;
    private final String extra;
    private final String retryUrl;
    private final DownloadType downloadType;
    private final long createTime;
    private final String remoteMd5;
    private final String uniqueId;
    /**
     * The file in folderPath the bytes are written to until complete renames it to fileName.
     */
    private final String tempFileName;
    private final String runPath;
    private final int stage;
    private final boolean postMethod;
    private final String postData;
    private final String summary;
    private final String host;
    private final Map<String, String> extraMap;

    /**
     * These are written by the run thread and slice threads and read by toTaskInfo from any
     * thread.
     */
    private volatile DownloadStatus downloadStatus;
    private volatile long fileSize;
    /**
     * Updated under the task's monitor in received, and set at each run's start from fileSize
     * minus what the slices still lack.
     */
    private volatile long downloadedSize;
    private volatile int progress;
    private volatile PauseReason pauseReason;
    private volatile DownloadErrorDetail errorDetail;
    private volatile long doneTime;
    private volatile long remoteFileSize;
    private volatile String etag;
    /**
     * RANGE lets a later run reuse the stored slices; any other value makes it detect again.
     */
    private volatile DetectResult detectResult;
    /**
     * The address the detect request ended at after redirects; slices fetch from it.
     */
    private volatile String realUrl;

    /** Set when the run must end: PAUSE, DELETE or FAILED. */
    private volatile DownloadStatus stopAs;
    /** Guards stopAs and active, and wakes the run when either changes. */
    private final Object lock = new Object();
    /**
     * Slice threads not yet ended; fetchAll waits until it reaches 0.
     */
    private int active;
    /**
     * Shared with the slice threads, each of which advances only its own slice's rangeLeft;
     * saveProgress stores them all.
     */
    private List<Slice> slices;
    /**
     * Replaced by each run and called from slice threads as well as the run thread.
     */
    private DownloadListener listener;
    private long limitedSpeed;
    /**
     * Milliseconds from now() when the run began; base for the speed and the rate cap.
     */
    private long runStart;
    /**
     * Bytes counted by received; divided by the time since runStart it gives toTaskInfo's speed
     * and received's rate cap.
     */
    private volatile long runBytes;
    /**
     * Time of the last PROGRESS told; with PROGRESS_INTERVAL_MS it paces the notifications.
     */
    private long lastNotify;

    DownloadTask(Builder b) {
        store = b.store;
        taskId = b.taskId;
        url = b.url;
        fileName = b.fileName;
        folderPath = b.folderPath;
        cookie = b.cookie;
        referer = b.referer;
        packageName = b.packageName;
        businessId = b.businessId;
        priority = b.priority;
        fileMd5 = b.fileMd5;
        networkPolicy = b.networkPolicy;
        extra = b.extra;
        retryUrl = b.retryUrl;
        downloadType = b.downloadType;
        createTime = b.createTime;
        remoteMd5 = b.remoteMd5;
        uniqueId = b.uniqueId;
        tempFileName = b.tempFileName;
        runPath = b.runPath;
        stage = b.stage;
        postMethod = b.postMethod;
        postData = b.postData;
        summary = b.summary;
        host = b.host;
        extraMap = b.extraMap;
        downloadStatus = b.downloadStatus;
        fileSize = b.fileSize;
        downloadedSize = b.downloadedSize;
        progress = b.progress;
        pauseReason = b.pauseReason;
        errorDetail = b.errorDetail;
        doneTime = b.doneTime;
        remoteFileSize = b.remoteFileSize;
        etag = b.etag;
        detectResult = b.detectResult;
        realUrl = b.realUrl;
    }

    /**
     * Runs the download on the calling thread until it completes, fails or is stopped, telling
     * listener of each status. A task paused or deleted before it runs only records that.
     * limitedSpeed caps the average rate in bytes per second (0: no cap).
     */
    public void run(boolean singleSlice, long limitedSpeed, DownloadListener listener) {
        // Stored in fields because received and changeStatus use them from the slice threads.
        this.listener = listener;
        this.limitedSpeed = limitedSpeed;
        // A stop set before the run (pause or delete while queued, or on a stored task) skips all
        // the work and goes to finish.
        if (stopAs == null) {
            runStart = now();
            errorDetail = null;
            pauseReason = PauseReason.NONE;
            // The stored error and pause reason are cleared so a rerun of a failed or paused task
            // does not show the old ones.
            save(Columns.ERROR_CODE, 0);
            save(Columns.PAUSE_REASON, pauseReason.ordinal());
            // START is stored and told before any network work, so listeners hear it even when
            // detect fails.
            changeStatus(DownloadStatus.START);
            File temp = new File(folderPath, tempFileName);
            try {
                // Stored ranges are only good while the server answers ranges and the bytes
                // written so far are still there; otherwise the file starts over.
                if (detectResult == DetectResult.RANGE && fileSize > 0 && temp.exists()) {
                    slices = store.findSlices(taskId);
                } else {
                    slices = detect(singleSlice);
                    store.replaceSlices(taskId, slices);
                    // A "rw" RandomAccessFile keeps old bytes, so an earlier temp file is removed
                    // lest bytes past the new file's end survive.
                    temp.delete();
                }
                long left = 0;
                for (Slice s : slices) {
                    left += s.remaining();
                }
                // Example: fileSize 1000 with slices lacking 300 and 200 gives 500. With size
                // unknown (-1) the result is negative and max holds it at 0.
                downloadedSize = Math.max(0, fileSize - left);
                fetchAll(temp);
                // Reaching here with no stop means every slice thread ended on its own.
                if (stopAs == null) {
                    complete(temp);
                    // complete tells COMPLETE itself, so finish is skipped; if the rename throws,
                    // the catch below reports FAILED instead.
                    return;
                }
            } catch (Exception e) {
                // fail sets stopAs to FAILED, unless a pause or delete got there first, so finish
                // reports whichever stop came first.
                fail(e);
            }
        }
        // Reached when stopped before starting, when fetchAll returned on a stop, or after an
        // exception.
        finish();
    }

    /** Queued again, the task is CREATE, as a new one is, until its run starts. */
    public void requeue() {
        // Only the status changes; the fields from the last run stay until run resets them.
        downloadStatus = DownloadStatus.CREATE;
        save(Columns.STATUS, downloadStatus.ordinal());
    }

    public void pause() {
        stop(DownloadStatus.PAUSE);
    }

    public void delete() {
        stop(DownloadStatus.DELETE);
    }

    public DownloadTaskInfo toTaskInfo() {
        DownloadTaskInfo info = new DownloadTaskInfo();
        info.url = url;
        info.fileName = fileName;
        info.folderPath = folderPath;
        info.downloadStatus = downloadStatus;
        info.progress = progress;
        info.downloadedSize = downloadedSize;
        // Example: 600000 bytes over 3000 ms give 200000 bytes per second; with no bytes or no
        // elapsed time the speed is 0, with no division.
        long elapsed = now() - runStart;
        info.speed = runBytes > 0 && elapsed > 0 ? runBytes * 1000 / elapsed : 0;
        info.errorDetail = errorDetail;
        return info;
    }

    /**
     * Asks for the first byte: the answer tells the file size and whether the server answers
     * ranges, and gives the slices to fetch.
     */
    private List<Slice> detect(boolean singleSlice) throws Exception {
        // The range 0-0 asks for exactly one byte.
        HttpURLConnection conn = open(url, 0, 0);
        long total;
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // For "bytes 0-0/12345" the part after the last slash is 12345; a "*" total, or a
                // missing header read as the text "null", gives -1.
                String range = String.valueOf(conn.getHeaderField("Content-Range"));
                String size = range.substring(range.lastIndexOf('/') + 1);
                total = size.matches("\\d+") ? Long.parseLong(size) : -1;
                detectResult = DetectResult.RANGE;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored the range and sends the whole body; its length is
                // -1 when Content-Length is absent.
                total = conn.getContentLengthLong();
                detectResult = DetectResult.NO_RANGE;
            } else {
                // Any other code ends the run, with the HTTP code as the error code.
                throw new Failure(code, "HTTP " + code + " " + conn.getResponseMessage());
            }
            etag = StringUtils.emptyIfNull(conn.getHeaderField("ETag"));
            // Read after the response, so it is the address redirects led to.
            realUrl = conn.getURL().toString();
        } finally {
            // The body is not read; the slices request their bytes again.
            conn.disconnect();
        }
        // Stored before slicing, so a later run's RANGE check sees the size even if this run stops
        // early.
        fileSize = total;
        remoteFileSize = total;
        save(Columns.FILE_SIZE, fileSize);
        save(Columns.REMOTE_FILE_SIZE, remoteFileSize);
        save(Columns.DETECT_RESULT, detectResult.ordinal());
        save(Columns.E_TAG, etag);
        save(Columns.REAL_PATH, realUrl);
        Logger.log(LOG_TAG, "[DETECT] task " + taskId + " size " + total + " " + detectResult);
        // Several slices only when the size is known, ranges work and singleSlice is off; how many
        // is the store's choice.
        if (total > 0 && detectResult == DetectResult.RANGE && !singleSlice) {
            return store.createSlices(taskId, total, postMethod);
        }
        // One slice; of unknown length, it runs until the server ends the body.
        List<Slice> one = new ArrayList<>();
        // The right bound is inclusive, so 1000 bytes give 0 to 999.
        one.add(new Slice(taskId, 0, 0, total > 0 ? total - 1 : Long.MAX_VALUE - 1));
        return one;
    }

    /**
     * Fetches every slice on a thread of its own, until all are done or the task is stopped. A
     * stop does not wait for a read that the server holds up: that thread finds the file closed
     * when its bytes come, and ends.
     */
    private void fetchAll(File temp) throws Exception {
        // The result is not checked; a folder that cannot be made makes the open below fail as
        // ERROR_FILE.
        new File(folderPath).mkdirs();
        final RandomAccessFile file;
        try {
            // "rw" creates the file if absent and keeps existing bytes, so resumed slices write
            // into it at their offsets.
            file = new RandomAccessFile(temp, "rw");
        } catch (IOException e) {
            throw new Failure(DownloadErrorDetail.ERROR_FILE, e.toString());
        }
        try {
            synchronized (lock) {
                // Set to the full count before any thread starts, so one that ends early cannot
                // bring it to 0 while others are still starting.
                active = slices.size();
            }
            for (final Slice slice : slices) {
                // One plain thread per slice, outside the downloader's pool.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fetch(slice, file);
                        } catch (Exception e) {
                            // One slice's failure sets stopAs, and the other slices' loops see it
                            // and end.
                            fail(e);
                        } finally {
                            synchronized (lock) {
                                active--;
                                // Wakes the wait below so it can recount.
                                lock.notifyAll();
                            }
                        }
                    }
                }, "tkd_slice_" + taskId + "_" + slice.index);
                thread.setDaemon(true);
                thread.start();
            }
            synchronized (lock) {
                // Ends when every slice thread has ended or on any stop; stop also calls
                // notifyAll, and the loop absorbs spurious wakeups.
                while (active > 0 && stopAs == null) {
                    lock.wait();
                }
            }
        } finally {
            synchronized (file) {
                // Closing under the file's monitor cannot split a slice's seek and write; a slice
                // writing later throws, and fail ignores it because stopAs is already set.
                file.close();
            }
        }
    }

    private void fetch(Slice slice, RandomAccessFile file) throws Exception {
        // A slice reloaded already full makes no request.
        if (slice.remaining() == 0) {
            return;
        }
        HttpURLConnection conn = open(realUrl == null || realUrl.isEmpty() ? url : realUrl,
                slice.rangeLeft, slice.rangeRight);
        try {
            int code = conn.getResponseCode();
            // A whole-file answer only fits a slice that starts at the file's first byte.
            if (code != HttpURLConnection.HTTP_PARTIAL
                    && !(code == HttpURLConnection.HTTP_OK && slice.rangeLeft == 0)) {
                throw new Failure(code, "HTTP " + code + " for slice " + slice.index);
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = 0;
            // The read is capped at what the slice lacks, so it never writes into the next slice's
            // range: with 100 left only 100 bytes are read.
            while (slice.remaining() > 0 && stopAs == null
                    && (n = in.read(buffer, 0, (int) Math.min(buffer.length, slice.remaining()))) > 0) {
                // Slices share one file pointer, so the seek and write must be one step.
                synchronized (file) {
                    file.seek(slice.rangeLeft);
                    file.write(buffer, 0, n);
                }
                // rangeLeft moves only after the write, so stored slices mark written bytes alone.
                slice.rangeLeft += n;
                received(n);
            }
            in.close();
            // End of stream with a known size and bytes missing means the connection closed early;
            // with the size unknown it is the normal end and the slice counts as done.
            if (n < 0 && fileSize > 0 && slice.remaining() > 0) {
                throw new IOException("connection closed at " + slice.rangeLeft);
            }
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String address, long from, long to) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Sent on every request, including detect's 0-0.
        conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
        return conn;
    }

    /** Counts the bytes, holds the rate to limitedSpeed, and stores and tells the progress. */
    private synchronized void received(int n) throws InterruptedException {
        // Synchronized on the task, so slice threads count one at a time; a sleep here holds the
        // others back too, and finish waits for it.
        downloadedSize += n;
        runBytes += n;
        if (limitedSpeed > 0) {
            // The time these bytes should take at the cap, minus the time spent: at 100000
            // bytes/s, 300000 bytes are due at 3000 ms, so at 2000 ms it sleeps 1000.
            long wait = runBytes * 1000 / limitedSpeed - (now() - runStart);
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
        // Integer percent: 250 of 1000 gives 25; 0 when the size is unknown.
        int percent = fileSize > 0 ? (int) (downloadedSize * 100 / fileSize) : 0;
        long time = now();
        // Once stopped, the status is finish's to tell.
        if (stopAs == null && (percent != progress || time - lastNotify >= PROGRESS_INTERVAL_MS)) {
            progress = percent;
            lastNotify = time;
            saveProgress();
            changeStatus(DownloadStatus.PROGRESS);
        }
    }

    private void stop(DownloadStatus status) {
        synchronized (lock) {
            // DELETE overrides a pause or failure; PAUSE and FAILED never replace an earlier stop,
            // so the first reason wins. notifyAll wakes fetchAll even when nothing changed.
            if (stopAs == null || status == DownloadStatus.DELETE) {
                stopAs = status;
            }
            lock.notifyAll();
        }
    }

    /** The first failure ends the run; the ones it causes in other slices are not errors. */
    private void fail(Exception e) {
        synchronized (lock) {
            // Holding the lock makes the check and the stop one step against a pause arriving at
            // the same time.
            if (stopAs == null) {
                Logger.log(LOG_TAG, "[FAIL] task " + taskId + ": " + e);
                // An exception other than Failure, such as a read timeout, is reported as
                // ERROR_NETWORK with its text.
                errorDetail = e instanceof Failure ? ((Failure) e).detail
                        : new DownloadErrorDetail(DownloadErrorDetail.ERROR_NETWORK, e.toString());
            }
            stop(DownloadStatus.FAILED);
        }
    }

    private void complete(File temp) throws Failure {
        File dest = new File(folderPath, fileName);
        // An older file at dest is removed first, so the rename does not depend on how the
        // platform treats an existing target.
        dest.delete();
        if (!temp.renameTo(dest)) {
            throw new Failure(DownloadErrorDetail.ERROR_FILE, "cannot rename to " + dest);
        }
        // With the size unknown, the bytes received become the file size.
        if (fileSize <= 0) {
            fileSize = downloadedSize;
            save(Columns.FILE_SIZE, fileSize);
        }
        progress = 100;
        doneTime = System.currentTimeMillis();
        // Slices are not needed once the file is complete.
        store.deleteSlices(taskId);
        save(Columns.DOWNLOAD_SIZE, downloadedSize);
        save(Columns.PROGRESS, progress);
        save(Columns.DONE_TIME, doneTime);
        // COMPLETE is told last, after everything is stored.
        changeStatus(DownloadStatus.COMPLETE);
    }

    /** Ends a stopped run: stores where it got to, or removes what a deleted task left. */
    private synchronized void finish() {
        DownloadStatus status = stopAs;
        // The caller has removed the task's rows, so nothing is saved; the listener is called
        // directly because changeStatus would write STATUS.
        if (status == DownloadStatus.DELETE) {
            new File(folderPath, tempFileName).delete();
            downloadStatus = status;
            listener.onDownloadStatusChanged(status, toTaskInfo());
            return;
        }
        // Storing each slice's rangeLeft lets the next run resume from the bytes already written.
        saveProgress();
        if (status == DownloadStatus.PAUSE) {
            pauseReason = PauseReason.MANUAL;
            save(Columns.PAUSE_REASON, pauseReason.ordinal());
        } else {
            // Here the status is FAILED, and fail set errorDetail before it set stopAs.
            save(Columns.ERROR_CODE, errorDetail.errCode);
            save(Columns.ERROR_MSG, StringUtils.emptyIfNull(errorDetail.errMsg));
        }
        changeStatus(status);
    }

    private void saveProgress() {
        // Null when the run stopped before loading slices; then only the totals are stored.
        if (slices != null) {
            for (Slice s : slices) {
                store.updateSlice(taskId, s);
            }
        }
        save(Columns.DOWNLOAD_SIZE, downloadedSize);
        save(Columns.PROGRESS, progress);
    }

    private void changeStatus(DownloadStatus status) {
        // STATUS is written only on a change, but the listener hears every call, so each PROGRESS
        // reaches it.
        if (downloadStatus != status) {
            downloadStatus = status;
            save(Columns.STATUS, status.ordinal());
        }
        listener.onDownloadStatusChanged(status, toTaskInfo());
    }

    private void save(Columns column, Object value) {
        // The column's type tells the store what Java type value has, such as INT for ERROR_CODE.
        store.updateColumn(taskId, column.type, column.name, value);
    }

    private static long now() {
        // Monotonic milliseconds, good only for differences; doneTime uses wall-clock time
        // instead.
        return System.nanoTime() / 1000000L;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getCookie() {
        return cookie;
    }

    public String getReferer() {
        return referer;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getBusinessId() {
        return businessId;
    }

    public DownloadPriority getPriority() {
        return priority;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public NetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }

    public String getExtra() {
        return extra;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getRetryUrl() {
        return retryUrl;
    }

    public DownloadType getDownloadType() {
        return downloadType;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public int getProgress() {
        return progress;
    }

    public PauseReason getPauseReason() {
        return pauseReason;
    }

    public DownloadErrorDetail getErrorDetail() {
        return errorDetail;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDoneTime() {
        return doneTime;
    }

    public long getRemoteFileSize() {
        return remoteFileSize;
    }

    public String getRemoteMd5() {
        return remoteMd5;
    }

    public String getEtag() {
        return etag;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public DetectResult getDetectResult() {
        return detectResult;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public String getRunPath() {
        return runPath;
    }

    public int getStage() {
        return stage;
    }

    public boolean isPostMethod() {
        return postMethod;
    }

    public String getPostData() {
        return postData;
    }

    public String getSummary() {
        return summary;
    }

    public String getHost() {
        return host;
    }

    public Map<String, String> getExtraMap() {
        return extraMap;
    }

    /** A failure with the detail it is reported with. */
    private static final class Failure extends Exception {
        final DownloadErrorDetail detail;

        /**
         * The code is an HTTP status or one of DownloadErrorDetail's error constants.
         */
        Failure(int code, String msg) {
            super(msg);
            detail = new DownloadErrorDetail(code, msg);
        }
    }

    /**
     * A task's fields, as read from the store or set for a new task.
     */
    public static class Builder {
        /**
         * Identity fields fixed at construction; the public ones are filled by TaskFactory or the
         * store.
         */
        final DownloadStore store;
        final int taskId;
        final String url;
        public String fileName;
        public String folderPath;
        public String cookie;
        public String referer;
        public String packageName;
        public String businessId;
        public DownloadPriority priority = DownloadPriority.NORMAL;
        public String fileMd5;
        public String extra;
        public long fileSize;
        public String retryUrl;
        public NetworkPolicy networkPolicy = NetworkPolicy.ALL;
        public DownloadType downloadType = DownloadType.NORMAL;
        public DownloadStatus downloadStatus = DownloadStatus.CREATE;
        public long downloadedSize;
        public int progress;
        public PauseReason pauseReason = PauseReason.NONE;
        public DownloadErrorDetail errorDetail;
        public long createTime;
        public long doneTime;
        public long remoteFileSize;
        public String remoteMd5;
        public String etag;
        public String uniqueId;
        public String tempFileName;
        /**
         * NONE makes the first run detect rather than reuse slices.
         */
        public DetectResult detectResult = DetectResult.NONE;
        public String realUrl;
        public String runPath;
        public int stage;
        public boolean postMethod;
        public String postData;
        public String summary;
        public String host;
        /**
         * Handed to the task by reference.
         */
        public Map<String, String> extraMap = new HashMap<>();

        public Builder(DownloadStore store, int taskId, String url) {
            this.store = store;
            this.taskId = taskId;
            this.url = url;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
