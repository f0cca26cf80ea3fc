package gamenative;

import com.tencent.Qfarm.CCXWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, not part of the product: the game-side native method of CCXWebView (in the game's
 * cocos2d-x library). Each navigation inside the web overlay is handed to GameNative.
 */
@Implements(CCXWebView.class)
public class ShadowCCXWebView {

    @Implementation
    protected static void dispatchOpenUrlInWebView(String url) {
        GameNative.received("dispatchOpenUrlInWebView", url);
    }
}
