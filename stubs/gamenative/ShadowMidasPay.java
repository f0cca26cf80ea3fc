package gamenative;

import com.tencent.Qfarm.MidasPay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, not part of the product: the game-side native methods of MidasPay (in the game's
 * cocos2d-x library). The pay environment the game asks for comes from the system property
 * gamenative.envIsRelease (false: the test environment; release unless it says so); pay results
 * and commands are handed to GameNative.
 */
@Implements(MidasPay.class)
public class ShadowMidasPay {

    @Implementation
    protected static boolean getEnvIsRelease() {
        boolean release = !"false".equals(System.getProperty("gamenative.envIsRelease"));
        GameNative.received("getEnvIsRelease");
        return release;
    }

    @Implementation
    protected static void dispatchCmd(String nativefun, String nativemsg) {
        GameNative.received("dispatchCmd", nativefun, nativemsg);
    }

    @Implementation
    protected static void dispatchMidasNewPay(int resultCode, int resultInerCode, int payChannel, int payState, int provideState, String resultMsg, String extendInfo) {
        GameNative.received("dispatchMidasNewPay", resultCode, resultInerCode, payChannel, payState, provideState, resultMsg, extendInfo);
    }
}
