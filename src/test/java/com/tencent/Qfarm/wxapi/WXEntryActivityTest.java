/*
 * Launches WXEntryActivity under Robolectric with an intent carrying an "answer" extra. It then
 * checks that the extra's value reaches the intent recorded by WGPlatform.lastCallback and that
 * the entry activity finishes itself right after setup.
 */
package com.tencent.Qfarm.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.tencent.msdk.api.WGPlatform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatAnswerIsHandedToTheLoginSdkAndTheEntryFinishes() {
        Intent answer = new Intent().putExtra("answer", "code-1");
        // setup() runs the whole create-to-resume sequence, so both the hand-off and the finish
        // call must already have happened when get() returns.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals("code-1", WGPlatform.lastCallback().getStringExtra("answer"));
        assertTrue(entry.isFinishing());
    }
}
