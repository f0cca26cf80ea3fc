/*
 * Polls the thread list of one process on a single daemon thread and hands each snapshot to the
 * subclass's onProcessMap. The schedule starts in the constructor with no initial delay, so
 * subclass fields may not yet be set when onProcessMap first runs. Each run builds a fresh map.
 * stop interrupts a running scan and ends the schedule for good.
 */
package com.belmeno.mgpa.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Lists the threads of a process (tid to name, from /proc/pid/task) every interval milliseconds
 * on a thread of its own, from construction until stop.
 */
public abstract class ProcessWatcher {
    private final int pid;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MGPA_ProcessWatcher");
            // A daemon thread does not keep the process alive if stop is never called.
            thread.setDaemon(true);
            return thread;
        }
    });

    public ProcessWatcher(int pid, int intervalMillis) {
        this.pid = pid;
        // With a fixed delay, the next scan starts interval ms after the previous one ends. An
        // interval of 0 or less becomes 1 ms, since the executor rejects a delay that is not
        // positive.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                onProcessMap(listThreads());
            }
        }, 0, Math.max(intervalMillis, 1), TimeUnit.MILLISECONDS);
    }

    public abstract void onProcessMap(Map<Integer, String> processMap);

    public void stop() {
        executor.shutdownNow();
    }

    private Map<Integer, String> listThreads() {
        Map<Integer, String> threads = new HashMap<>();
        // listFiles gives null when the directory cannot be read, e.g. after the process has
        // ended, and then the empty map is returned.
        File[] tasks = new File("/proc/" + pid + "/task").listFiles();
        if (tasks != null) {
            for (File task : tasks) {
                try (FileInputStream in = new FileInputStream(new File(task, "comm"))) {
                    // Reads at most 64 bytes, and trim drops the newline that ends comm.
                    byte[] buffer = new byte[64];
                    int n = in.read(buffer);
                    // The directory name is the tid. A name that is not a number throws and is
                    // skipped in the same way as a vanished thread.
                    threads.put(Integer.parseInt(task.getName()), n > 0 ? new String(buffer, 0, n).trim() : "");
                } catch (Exception ignore) {
                    // the thread ended between the listing and the read
                }
            }
        }
        return threads;
    }
}
