package gamenative;

import com.tencent.Qfarm.GL_Project;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in, not part of the product: the game engine's side of GL_Project's native methods. What
 * the game-performance SDK tells the game (message type and text) and what the network-diagnostics
 * SDK tells it (its text; the engine answers 0, taken) is recorded in GameNative. As the shadow of
 * an activity it extends Robolectric's ShadowActivity.
 */
@Implements(GL_Project.class)
public class ShadowGLProject extends ShadowActivity {

    @Implementation
    protected static void nativeOnSdkMessage(int type, String json) {
        GameNative.received("nativeOnSdkMessage", type, json);
    }

    @Implementation
    protected static int nativeOnTransceiverMessage(String json) {
        GameNative.received("nativeOnTransceiverMessage", json);
        return 0;
    }
}
