/*
 * Checks two things about a GL_Project taken through setup. While it lives, it is the activity
 * returned by GL_Project.getActivity(), and after destroy that returns null. Its runOnGLThread
 * runs a task on a separate thread named "GLThread", not on the main looper's thread.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GL_ProjectTest {

    @Test
    public void runningGameIsReachableAndRunsTasksOnItsGlThread() throws Exception {
        ActivityController<GL_Project> controller = Robolectric.buildActivity(GL_Project.class).setup();
        GL_Project game = controller.get();
        assertSame(game, GL_Project.getActivity());

        // A one-slot array, because the anonymous Runnable can only capture effectively final
        // locals. Counting down the latch after the write makes the thread visible to the test
        // thread once await returns.
        final Thread[] ranOn = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        game.runOnGLThread(new Runnable() {
            public void run() {
                ranOn[0] = Thread.currentThread();
                done.countDown();
            }
        });
        // Waits up to five seconds. A false result means the GL thread never ran the task.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), ranOn[0]);
        assertEquals("GLThread", ranOn[0].getName());

        // The activity runs through the full teardown order before the static reference is
        // checked.
        controller.pause().stop().destroy();
        assertNull(GL_Project.getActivity());
    }
}
