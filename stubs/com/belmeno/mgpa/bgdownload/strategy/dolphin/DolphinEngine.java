package com.belmeno.mgpa.bgdownload.strategy.dolphin;

import android.app.Service;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import engines.ServedFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the Dolphin update engine (an outside SDK) that
 * DolphinDownloader drives. Not the engine: a plain updater that lets the core run. Its update is
 * the file list behind the URL of the system property {@value #UPDATE_URL} (see
 * engines.ServedFiles); the files go to the service's files directory, folder "dolphin". As with
 * the engine, its work and its observer's calls happen in poll(): checkUpdate() makes the next
 * poll fetch the list and ask onGetNewVersion (whole size, bytes missing); on true the missing
 * files are fetched on a thread of their own, each poll tells onProgress (stage
 * {@value #STAGE_DOWNLOAD}), and the last one onSuccess, or onError ({@value #ERROR_NETWORK}: the
 * list or a file could not be fetched; {@value #ERROR_MD5}: a file's bytes do not match its md5).
 * poll() answers whether there is more to do; stopUpdate() stops the transfer.
 */
public final class DolphinEngine {
    private static final String TAG = "DolphinEngine";
    public static final String UPDATE_URL = "dolphin.update.url";
    public static final int STAGE_DOWNLOAD = 95;
    public static final long ERROR_NETWORK = 1L;
    public static final long ERROR_MD5 = 2L;
    private static final DolphinEngine INSTANCE = new DolphinEngine();

    private enum State { IDLE, CHECK, DOWNLOAD }

    private volatile DolphinObserver4TGPA observer;
    private volatile File dir;
    private volatile State state = State.IDLE;
    private final AtomicInteger run = new AtomicInteger();
    private final AtomicLong fetched = new AtomicLong();
    private volatile long need;
    private volatile Thread worker;
    private volatile long error;

    public static DolphinEngine getInstance() {
        return INSTANCE;
    }

    public void setDebugLevel(int level) {
        Log.d(TAG, "debug level " + level);
    }

    public void setObserver(DolphinObserver4TGPA observer) {
        this.observer = observer;
    }

    /** The engine is in this build. */
    public boolean isReady() {
        return true;
    }

    public void onServiceCreate(Service service) {
        dir = new File(service.getFilesDir(), "dolphin");
    }

    public void onServiceDestroy() {
        stopUpdate();
    }

    public void checkUpdate() {
        run.incrementAndGet();
        state = State.CHECK;
    }

    public void stopUpdate() {
        run.incrementAndGet();
        state = State.IDLE;
    }

    public boolean poll() {
        DolphinObserver4TGPA obs = observer;
        if (obs == null) {
            return false;
        }
        if (state == State.CHECK) {
            check(obs);
        } else if (state == State.DOWNLOAD) {
            Thread done = worker;
            obs.onProgress(STAGE_DOWNLOAD, need, fetched.get());
            if (done != null && !done.isAlive() && state == State.DOWNLOAD) {
                state = State.IDLE;
                if (error != 0) {
                    obs.onError(error);
                } else {
                    obs.onSuccess();
                }
            }
        }
        return state != State.IDLE;
    }

    private void check(DolphinObserver4TGPA obs) {
        state = State.IDLE;
        final List<JSONObject> missing = new ArrayList<>();
        long total = 0;
        long missingSize = 0;
        JSONArray list;
        try {
            list = ServedFiles.list(UPDATE_URL);
            for (int i = 0; i < list.length(); i++) {
                JSONObject file = list.getJSONObject(i);
                total += file.getLong("fileSize");
                if (dir == null || !ServedFiles.has(new File(dir, file.getString("fileName")), file.getString("md5"))) {
                    missing.add(file);
                    missingSize += file.getLong("fileSize");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "update list: " + e);
            obs.onError(ERROR_NETWORK);
            return;
        }
        need = missingSize;
        if (!obs.onGetNewVersion(total, missingSize, list.toString()) || dir == null) {
            return;
        }
        fetched.set(0);
        error = 0;
        final int myRun = run.get();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(missing, myRun);
            }
        }, "DolphinEngine");
        state = State.DOWNLOAD;
        worker.start();
    }

    private void download(List<JSONObject> files, final int myRun) {
        try {
            for (JSONObject file : files) {
                final long before = fetched.get();
                File target = new File(dir, file.getString("fileName"));
                boolean whole = ServedFiles.fetch(file.getString("url"), target, new ServedFiles.Progress() {
                    @Override
                    public boolean onBytes(long bytes) {
                        fetched.set(before + bytes);
                        return run.get() == myRun;
                    }
                });
                if (!whole) {
                    return;
                }
                if (!ServedFiles.has(target, file.getString("md5"))) {
                    target.delete();
                    error = ERROR_MD5;
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "download: " + e);
            error = ERROR_NETWORK;
        }
    }
}
