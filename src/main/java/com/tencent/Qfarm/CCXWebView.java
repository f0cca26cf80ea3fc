/*
 * Lets native code show, point and remove one WebView laid over the GL_Project activity. All view
 * work is posted to the UI thread: displayWebView creates the layout and view once, updateURL
 * loads a page into it, and removeWebView tears both down and nulls the fields so a later display
 * builds them afresh. Link clicks are reported to native code through dispatchOpenUrlInWebView,
 * and the WebView still loads them itself.
 */
package com.tencent.Qfarm;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class CCXWebView {

	/**
	 * Returns Object, so callers cast; the activity is captured in the constructor on the first
	 * call and reused by every later one.
	 */
	public static Object getInstance() {
		if (instance == null) {
			instance = new CCXWebView();
		}
		return instance;
	}
	
	public void displayWebView(final int x, final int y, final int width, final int height) {
		Log.d("CCXWebView", "displayWebView");
		// Checked on the calling thread; the recheck inside run() covers calls that were queued
		// before the view existed.
		if (m_webLayout == null) {
			m_activity.runOnUiThread(new Runnable() {

				public void run() {
					// A second call queued before this one ran finds the first view here.
					if (m_webLayout != null) {
						return;
					}
					m_webLayout = new LinearLayout(m_activity);
					m_activity.addContentView(m_webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					m_webView = new WebView(m_activity);
					m_webLayout.addView(m_webView);
					// The parent is a LinearLayout, so addView gave LinearLayout params; margins
					// place the view: x=100, y=50, width=300, height=200 gives a 300x200 box
					// starting 100px right and 50px down.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
					lp.leftMargin = x;
					lp.topMargin = y;
					lp.width = width;
					lp.height = height;
					m_webView.setLayoutParams(lp);
					//获取WebSettings对象用于配置WebView
					m_webView.getSettings().setJavaScriptEnabled(true);

					//设置WebView背景为透明
					m_webView.setBackgroundColor(0);

					//去掉水平滚动条
					m_webView.setHorizontalFadingEdgeEnabled(false);
					m_webView.setHorizontalScrollBarEnabled(false);

					// With no cache, each load fetches the page afresh.
					m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					m_webView.getSettings().setAppCacheEnabled(false);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						// Takes these names off the JavaScript bridge, where older WebViews
						// register them by default.
						m_webView.removeJavascriptInterface("searchBoxJavaBridge_");
						m_webView.removeJavascriptInterface("accessibility");
						m_webView.removeJavascriptInterface("accessibilityTraversal");
					}
					
					// Measures to exactly the requested size.
					m_webView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
					
					m_webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							dispatchOpenUrlInWebView(url);
							// After native code is told of the link, false lets the WebView load
							// it itself.
							return false;
						}
					});
				}	
			});
		}	
	}
	
	public void updateURL(final String url) {
		Log.d("CCXWebView", "updateURL" + url);
		m_activity.runOnUiThread(new Runnable() {

			public void run() {
				// Needs m_webView to exist, so this must be called after displayWebView has run
				// and before removeWebView.
				m_webView.loadUrl(url);
			}	
		});
	}
	
	public void removeWebView() {
		Log.d("CCXWebView", "removeWebView");
		if (m_webLayout != null) {
			m_activity.runOnUiThread(new Runnable() {

				public void run() {
					// A second call queued before this one ran finds the view already gone.
					if (m_webLayout == null) {
						return;
					}
					// Detaches the view first, then the layout from the activity's root, then
					// destroys the WebView; nulling both fields lets displayWebView rebuild later.
					m_webLayout.removeView(m_webView);
					((ViewGroup) m_webLayout.getParent()).removeView(m_webLayout);
					m_webLayout.destroyDrawingCache();
					m_webView.destroy();
					m_webLayout = null;
					m_webView = null;
				}	
			});	
		}
	}
	
	public CCXWebView() {
		m_activity = GL_Project.getActivity();
	}
	
	private Activity m_activity;
	private LinearLayout m_webLayout;
	private WebView m_webView;

	private static CCXWebView instance = null;

	private static native void dispatchOpenUrlInWebView(String url);
}
