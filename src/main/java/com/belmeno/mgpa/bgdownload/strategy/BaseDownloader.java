/*
 * Base of the download cores. Subclasses put their work on the given TaskExecutor and replace the
 * job through setJob. notifyJobStatus builds one snapshot per status and hands that same snapshot
 * to every registered listener, in registration order.
 */
package com.belmeno.mgpa.bgdownload.strategy;

import com.belmeno.mgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.mgpa.bgdownload.core.TaskExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A download core: holds the current job, runs its work on a TaskExecutor and tells its
 * listeners of each job status.
 */
public abstract class BaseDownloader {
    protected final TaskExecutor taskExecutor;
    /**
     * Copy-on-write, so a listener can be added or removed while notifyJobStatus iterates; the
     * loop sees the list as it was when it started.
     */
    protected final List<IPreDownloadJobListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as an empty job, so getJob never returns null unless setJob is given null.
     */
    protected volatile PreDownloadJob job = new PreDownloadJob();

    protected BaseDownloader(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public PreDownloadJob getJob() {
        return job;
    }

    public void setJob(PreDownloadJob job) {
        this.job = job;
    }

    public void registerDownloadStatusListener(IPreDownloadJobListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears each status once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterDownloadStatusListener(IPreDownloadJobListener listener) {
        listeners.remove(listener);
    }

    public void notifyJobStatus(PreDownloadJobStatus status, PreDownloadJob job) {
        // Converted once before the loop, so all listeners receive the same object, and a listener
        // that changes its fields changes what later listeners see.
        PreDownloadJobInfo info = PreDownloadJobInfo.convertFrom(job);
        for (IPreDownloadJobListener listener : listeners) {
            listener.onPreDownloadJobStatusChange(status, info);
        }
    }

    public abstract DownloaderLibType getLibType();

    /** Whether this core's download engine is there to run. */
    public abstract boolean isSupported();

    /** Fetches the job's file list without downloading. */
    public abstract void refreshTasks();

    /** Downloads the job's files. */
    public abstract void startTasks();

    /** Fetches the job when needed, then downloads. */
    public abstract void scheduleDownload();

    /** Pauses the downloads. */
    public abstract void stop();

    public abstract void destroy();

    public abstract void deletePreDownloadFiles(String[] fileNames);

    /** The job as JSON; fromCache may answer from what was saved when nothing is in memory. */
    public abstract String queryTask(boolean fromCache);

    public abstract long getTotalDownloadedSize();
}
