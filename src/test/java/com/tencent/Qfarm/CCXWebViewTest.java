/*
 * Checks the web overlay that the CCXWebView singleton lays over a running GL_Project. The test
 * sets the overlay's place and page, then inspects the WebView it added. It then fires a
 * navigation through the view's client and expects that navigation to be reported to the game.
 * Finally it removes the overlay and shows it again.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import gamenative.GameNative;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCXWebViewTest {

    /**
     * Idles the main looper first, because the display, load and remove calls take effect there.
     * The overlay is found as the first child of a LinearLayout that is the content frame's last
     * child. Null means the last child is no longer such a layout, which is how a removed overlay
     * shows.
     */
    private static WebView overlay(GL_Project game) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof LinearLayout ? (WebView) ((ViewGroup) last).getChildAt(0) : null;
    }

    @Test
    public void overlayShowsAPageOverTheGameAndReportsNavigations() {
        GL_Project game = Robolectric.buildActivity(GL_Project.class).setup().get();
        CCXWebView web = (CCXWebView) CCXWebView.getInstance();
        web.displayWebView(10, 20, 300, 200);
        web.updateURL("http://localhost/notice.html");
        WebView view = overlay(game);
        // The margins and size come straight from displayWebView's arguments (10, 20, 300, 200),
        // so the overlay's parent must be a LinearLayout for this cast to hold.
        LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(300, place.width);
        assertEquals(200, place.height);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(0, shadowOf(view).getBackgroundColor());
        assertEquals("http://localhost/notice.html", shadowOf(view).getLastLoadedUrl());

        // Clears the recorded native calls so that index 0 can only be the call caused by the
        // navigation below.
        GameNative.clear();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/event.html");
        assertEquals("dispatchOpenUrlInWebView[http://localhost/event.html]", GameNative.calls().get(0));

        web.removeWebView();
        assertEquals(null, overlay(game));
        // A second display after removal must build a new WebView and not reattach the removed
        // one.
        web.displayWebView(0, 0, 100, 100);
        assertNotSame(view, overlay(game));
    }
}
