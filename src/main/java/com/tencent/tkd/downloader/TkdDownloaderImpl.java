/*
 * Takes download requests, checks each against the process-wide RUNNING map and the store, and
 * hands accepted tasks to a fixed pool of daemon threads where DownloadTask.run does the work.
 * Between each task and the registered listeners sits a wrapper from listenerFor, which drops an
 * ended task from RUNNING and then forwards the status. RUNNING is static, so every instance in
 * the process sees the others' tasks, while each instance keeps its own pool and listener list.
 * Pause and delete act on the running object if there is one; otherwise they record the end state
 * through the stored task on the caller's thread.
 */
package com.tencent.tkd.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tencent.tkd.downloader.core.DownloadTask;
import com.tencent.tkd.downloader.core.TaskFactory;
import com.tencent.tkd.downloader.db.DownloadDatabase;
import com.tencent.tkd.downloader.db.DownloadStore;
import com.tencent.tkd.downloader.extension.DownloadExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The downloader behind TkdDownload: runs tasks on its own threads, at most
 * maxDownloadCountSameTime at once, and tells its listeners of the tasks it runs.
 */
final class TkdDownloaderImpl implements ITkdDownloader {
    /** Tasks queued or running in this process, by URL, whichever downloader runs them. */
    private static final Map<String, DownloadTask> RUNNING = new ConcurrentHashMap<>();

    /**
     * Read at construction for the pool size and the Wi-Fi receiver, and again on every run for
     * singleSlice and limitedSpeed.
     */
    private final TkdDownloaderConfig config;
    private final DownloadStore store;
    /**
     * Tasks beyond the pool size wait in its queue while already in RUNNING, so a repeated start
     * returns 0 and a pause reaches them before they begin.
     */
    private final ExecutorService executor;
    /**
     * Copy-on-write, so notifyListeners can iterate on download threads while listeners are added
     * or removed; a listener added mid-notification misses that pass.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    TkdDownloaderImpl(Context context, TkdDownloaderConfig config) {
        this.config = config;
        this.store = DownloadDatabase.getInstance(context, new TaskFactory(), new DownloadExtension());
        // newFixedThreadPool rejects a count below 1, so max keeps one thread for 0 or less; with
        // 3, a fourth task waits until one ends.
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.maxDownloadCountSameTime),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "tkd_download");
                        // Daemon threads do not keep the process's Java runtime from exiting.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        if (config.autoResumeByWiFi) {
            // The receiver hears every connectivity change; resumeOnWiFi filters for a connected
            // Wi-Fi network.
            context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    resumeOnWiFi(context);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public int startDownload(DownloadTaskInfo info) {
        if (info == null || TextUtils.isEmpty(info.url) || TextUtils.isEmpty(info.fileName)
                || TextUtils.isEmpty(info.folderPath)) {
            // A request missing the URL, file name or folder is refused with -1, and nothing is
            // stored or started.
            return -1;
        }
        DownloadTask task;
        // The RUNNING check, store lookup, insert and put form one step under this lock, so two
        // calls for one URL cannot both create a task.
        synchronized (RUNNING) {
            if (RUNNING.containsKey(info.url)) {
                // Already queued or running: 0 is returned and no listener is told anything.
                return 0;
            }
            task = store.findByUrl(info.url);
            if (task != null && task.getDownloadStatus() == DownloadStatus.COMPLETE) {
                if (new File(task.getFolderPath(), task.getFileName()).exists()) {
                    // Complete with its file present: nothing to do and no notification.
                    return 0;
                }
                // The completed file is gone: fetch it again under a new task.
                store.deleteTask(task.getTaskId());
                task = null;
            }
            // Only a new task is told as CREATE; a stored paused or failed one is set back to
            // CREATE silently, and listeners next hear START.
            boolean created = task == null;
            if (created) {
                task = store.insertTask(info);
            } else {
                task.requeue();
            }
            // Put before execute, so a pause or repeat start right after this call finds the task.
            RUNNING.put(info.url, task);
            if (created) {
                // Listeners are called here while the RUNNING lock is held.
                notifyListeners(DownloadStatus.CREATE, task.toTaskInfo());
            }
        }
        final DownloadTask running = task;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    running.run(config.singleSlice, config.limitedSpeed, listenerFor(running));
                } finally {
                    // Two-argument remove drops the entry only if it still maps to this task, so a
                    // newer task for the same URL started after this one ended stays listed.
                    RUNNING.remove(running.getUrl(), running);
                }
            }
        });
        return 0;
    }

    @Override
    public void pauseDownload(String url) {
        // A running or queued task gets its stop flag; its own thread then reports PAUSE.
        DownloadTask task = RUNNING.get(url);
        if (task != null) {
            task.pause();
            return;
        }
        // A task left running by an earlier process is recorded as paused by hand.
        task = store.findByUrl(url);
        // Only a stored task left in CREATE, START or PROGRESS is changed; PAUSE, COMPLETE and
        // FAILED are left as they are.
        if (task != null && (task.getDownloadStatus() == DownloadStatus.CREATE
                || task.getDownloadStatus() == DownloadStatus.START
                || task.getDownloadStatus() == DownloadStatus.PROGRESS)) {
            task.pause();
            // With the stop already set, run skips the download and goes straight to finish, which
            // stores the progress, MANUAL reason and PAUSE, on this caller's thread.
            task.run(config.singleSlice, config.limitedSpeed, listenerFor(task));
        }
    }

    @Override
    public void deleteDownload(String url) {
        DownloadTask stored = store.findByUrl(url);
        if (stored != null) {
            // Rows go first; a task still running stays visible through RUNNING until it ends.
            store.deleteTask(stored.getTaskId());
            store.deleteSlices(stored.getTaskId());
        }
        // The task removes its temp file when it stops.
        DownloadTask task = RUNNING.get(url);
        if (task != null) {
            // The task's finish removes the temp file and tells DELETE, and the wrapper drops it
            // from RUNNING.
            task.delete();
        } else if (stored != null) {
            stored.delete();
            // As with pause, run on a stopped task goes straight to finish, which deletes the temp
            // file and tells DELETE here on the caller's thread.
            stored.run(config.singleSlice, config.limitedSpeed, listenerFor(stored));
        }
    }

    @Override
    public DownloadTaskInfo getDownload(String url) {
        // RUNNING is checked first, so a task in progress is reported from the object doing the
        // work.
        DownloadTask task = RUNNING.get(url);
        if (task == null) {
            task = store.findByUrl(url);
        }
        // A DELETE task reads as absent.
        return task == null || task.getDownloadStatus() == DownloadStatus.DELETE
                ? null : task.toTaskInfo();
    }

    @Override
    public List<DownloadTaskInfo> getAllDownloadList() {
        List<DownloadTaskInfo> list = new ArrayList<>();
        // A task deleted from the store while still running is no longer listed by findNotDeleted,
        // so it is left out.
        for (DownloadTask stored : store.findNotDeleted()) {
            DownloadTask task = RUNNING.get(stored.getUrl());
            list.add((task != null ? task : stored).toTaskInfo());
        }
        return list;
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        // Null and an already added listener (by equals) are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * A task that has ended is taken off the running list before listeners hear of it, so a
     * listener (or anyone after it) can start the URL again at once.
     */
    private DownloadListener listenerFor(final DownloadTask task) {
        return new DownloadListener() {
            @Override
            public void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info) {
                if (status == DownloadStatus.PAUSE || status == DownloadStatus.COMPLETE
                        || status == DownloadStatus.FAILED || status == DownloadStatus.DELETE) {
                    // START and PROGRESS leave the entry; any ending status removes it only if the
                    // URL still maps to this task.
                    RUNNING.remove(task.getUrl(), task);
                }
                // Forwarded on whatever thread the task tells from: a pool thread, a slice thread,
                // or the caller of pause or delete.
                notifyListeners(status, info);
            }
        };
    }

    private void notifyListeners(DownloadStatus status, DownloadTaskInfo info) {
        for (DownloadListener listener : listeners) {
            listener.onDownloadStatusChanged(status, info);
        }
    }

    /** On Wi-Fi, starts again the stored tasks that are neither finished nor paused by hand. */
    private void resumeOnWiFi(Context context) {
        // A missing ConnectivityManager counts as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI) {
            // Each goes through startDownload, so ones already running or complete on disk are
            // skipped and the rest queue in the pool.
            for (DownloadTask task : store.findUnfinished()) {
                startDownload(task.toTaskInfo());
            }
        }
    }
}
