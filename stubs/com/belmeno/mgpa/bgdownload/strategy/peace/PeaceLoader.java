package com.belmeno.mgpa.bgdownload.strategy.peace;

import android.app.Service;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import engines.ServedFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the Peace resource loader (an outside SDK) that
 * PeaceDownloadStrategy drives. Not the loader: a plain one that lets the core run. Its load is
 * the file list behind the URL of the system property {@value #UPDATE_URL} (see
 * engines.ServedFiles); the files go to the service's files directory, folder "peace".
 * startLoad() starts a load on a thread of its own: it tells the list (onDownloadInit) and, once
 * that has been told, fetches each file that is not there yet (onDownloadProgress, then
 * onDownloadReturn: 0, {@value #ERROR_NETWORK} or {@value #ERROR_MD5}), then onDownloadSuccess, or
 * onDownloadError with the last file's error; a list that can not be fetched ends in
 * onDownloadError({@value #ERROR_NETWORK}). As with the
 * loader, its callbacks are made in poll(). stopLoad() stops the load.
 */
public class PeaceLoader {
    private static final String TAG = "PeaceLoader";
    public static final String UPDATE_URL = "peace.update.url";
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_MD5 = 2;

    private volatile PreDownloadCallback callback;
    private volatile File dir;
    private final AtomicInteger run = new AtomicInteger();
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private volatile CountDownLatch initTold = new CountDownLatch(0);

    public void setCallback(PreDownloadCallback callback) {
        this.callback = callback;
    }

    public void init(Service service) {
        dir = new File(service.getFilesDir(), "peace");
    }

    public void release() {
        stopLoad();
        dir = null;
    }

    /** The loader is in this build. */
    public boolean isReady() {
        return true;
    }

    /** False before init. */
    public boolean startLoad() {
        if (dir == null) {
            return false;
        }
        final int myRun = run.incrementAndGet();
        initTold = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(myRun);
            }
        }, "PeaceLoader").start();
        return true;
    }

    public void stopLoad() {
        run.incrementAndGet();
        events.clear();
        initTold.countDown();
    }

    public void poll() {
        PreDownloadCallback cb = callback;
        for (Runnable event; cb != null && (event = events.poll()) != null; ) {
            event.run();
        }
    }

    private void tell(final int myRun, final Runnable event) {
        events.add(new Runnable() {
            @Override
            public void run() {
                if (run.get() == myRun) {
                    event.run();
                }
            }
        });
    }

    private void load(final int myRun) {
        final JSONArray list;
        final String[] names;
        final long[] sizes;
        try {
            list = ServedFiles.list(UPDATE_URL);
            names = new String[list.length()];
            sizes = new long[list.length()];
            for (int i = 0; i < list.length(); i++) {
                names[i] = list.getJSONObject(i).getString("fileName");
                sizes[i] = list.getJSONObject(i).getLong("fileSize");
            }
        } catch (Exception e) {
            Log.w(TAG, "load list: " + e);
            tell(myRun, () -> callback.onDownloadError(ERROR_NETWORK));
            return;
        }
        final CountDownLatch told = initTold;
        tell(myRun, () -> {
            callback.onDownloadInit(names, sizes, 0);
            told.countDown();
        });
        int failure = 0;
        try {
            told.await();
            for (int i = 0; i < list.length() && run.get() == myRun; i++) {
                final JSONObject file = list.getJSONObject(i);
                final String name = file.getString("fileName");
                final long size = file.getLong("fileSize");
                File target = new File(dir, name);
                int result = 0;
                if (ServedFiles.has(target, file.getString("md5"))) {
                    tell(myRun, () -> callback.onDownloadProgress(name, size, size));
                } else {
                    final long[] step = {-1};
                    boolean whole;
                    try {
                        whole = ServedFiles.fetch(file.getString("url"), target, bytes -> {
                            if (bytes * 10 / Math.max(1, size) != step[0]) {
                                step[0] = bytes * 10 / Math.max(1, size);
                                tell(myRun, () -> callback.onDownloadProgress(name, bytes, size));
                            }
                            return run.get() == myRun;
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "load " + name + ": " + e);
                        whole = true;
                        result = ERROR_NETWORK;
                    }
                    if (!whole) {
                        return;
                    }
                    if (result == 0 && !ServedFiles.has(target, file.getString("md5"))) {
                        target.delete();
                        result = ERROR_MD5;
                    }
                }
                final int code = result;
                failure = code != 0 ? code : failure;
                tell(myRun, () -> callback.onDownloadReturn(name, code));
            }
        } catch (Exception e) {
            Log.w(TAG, "load: " + e);
            return;
        }
        final int code = failure;
        tell(myRun, () -> {
            if (code == 0) {
                callback.onDownloadSuccess();
            } else {
                callback.onDownloadError(code);
            }
        });
    }
}
