/*
 * Tests SplashActivity's two launch paths. On the first launch of a process it shows a VideoView
 * and, after VideoView.SPLASH_MILLIS on the main looper, starts GL_Project in a new task with the
 * launch extras and finishes with a fade. On a later launch it forwards the extras to GL_Project
 * at once.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void newProcess() throws Exception {
        // initFlag is static and outlives any activity. Resetting it to false before each test
        // makes every test begin as the process's first launch.
        Field initFlag = SplashActivity.class.getDeclaredField("initFlag");
        initFlag.setAccessible(true);
        initFlag.setBoolean(null, false);
    }

    private static Intent launcherIntent() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A marker extra, checked on the game's intent to show that the launch extras are
        // forwarded.
        launch.putExtra("from", "test");
        return launch;
    }

    @Test
    public void firstLaunchShowsSplashThenStartsGame() {
        Intent launch = launcherIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        assertTrue(shadow.getContentView() instanceof VideoView);
        // Nothing is started before the splash time has passed.
        assertNull(shadow.getNextStartedActivity());

        // Advances the main looper's clock by exactly the splash time, so the delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoView.SPLASH_MILLIS));

        Intent game = shadow.getNextStartedActivity();
        assertEquals(GL_Project.class.getName(), game.getComponent().getClassName());
        assertEquals("test", game.getStringExtra("from"));
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(splash.isFinishing());
        // The finish is paired with the enteralpha and exitalpha transition.
        assertEquals(R.anim.enteralpha, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.exitalpha, shadow.getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void secondLaunchForwardsExtrasStraightToGame() {
        // The first launch, run through setup, sets initFlag.
        Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        // The second activity is only created, so the game start and finish must already happen in
        // onCreate.
        Activity again = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).create().get();

        Intent game = shadowOf(again).getNextStartedActivity();
        assertEquals(GL_Project.class.getName(), game.getComponent().getClassName());
        assertEquals("test", game.getStringExtra("from"));
        assertTrue(again.isFinishing());
    }
}
