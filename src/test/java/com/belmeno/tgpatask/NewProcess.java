/*
 * Resets the TransceiverManager singleton to the state its first init expects. transceiver stops
 * the manager, waits through awaitWorker for the task thread to end, and only then overwrites four
 * private fields by reflection. The wait comes first so that no task still running can write those
 * fields after they are reset.
 */
package com.belmeno.tgpatask;

import com.belmeno.tgpatask.transceivertool.json.ControlConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The network-diagnostics SDK as a new process of the game finds it. TransceiverManager is a
 * process-wide singleton that takes its cloud control at its first init, and the test run is one
 * process, in which each test that creates the game (GL_Project) inits it. A test of the SDK's
 * first init calls {@link #transceiver} before it: the worker is stopped and the once-per-process
 * state (cloud control taken, task list, time of the last task query) is as at the start.
 */
public final class NewProcess {

    private NewProcess() {
    }

    public static void transceiver() throws Exception {
        TransceiverManager tm = TransceiverManager.getInstance();
        tm.stop();
        awaitWorker();
        // Each row pairs a declared field name with the value it gets. A renamed field makes
        // getDeclaredField throw NoSuchFieldException, which fails the calling test.
        for (Object[] field : new Object[][]{{"hasInitInnerModule", false}, {"controlConfig", new ControlConfig()},
                {"taskList", new ArrayList<>()}, {"lastQueryTaskCloudTime", 0L}}) {
            Field f = TransceiverManager.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(tm, field[1]);
        }
    }

    /** Waits (at most a minute) until the SDK's task worker has ended. */
    public static void awaitWorker() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // Threads are matched by name alone, so any live thread named tranceiverTask keeps this
        // waiting. Once 60000 ms have passed it returns with no sign of whether that thread ended.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("tranceiverTask") && t.isAlive())) {
            Thread.sleep(20);
        }
    }
}
