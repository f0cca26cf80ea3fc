/*
 * Reads GL_Project's private touchSampling sampler and checks that it runs once the activity's
 * setup finished and has stopped once the activity is destroyed.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.turingsmi.sdk.TuringSMIImpl;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GL_ProjectTouchSamplingTest {

    @Test
    public void gameSamplesTouchesWhileItsScreenLives() throws Exception {
        ActivityController<GL_Project> controller = Robolectric.buildActivity(GL_Project.class).setup();
        // The field has no accessor, so reflection reads the very instance the activity created.
        Field field = GL_Project.class.getDeclaredField("touchSampling");
        field.setAccessible(true);
        TuringSMIImpl sampling = (TuringSMIImpl) field.get(controller.get());
        assertTrue(sampling.isRunning());

        controller.pause().stop().destroy();
        assertFalse(sampling.isRunning());
    }
}
