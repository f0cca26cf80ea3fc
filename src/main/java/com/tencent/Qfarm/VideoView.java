/*
 * Shows the app icon centered on black and, SPLASH_MILLIS (2000 ms) after being attached to a
 * window, calls goHome on its SplashActivity. Detaching first cancels that call.
 */
package com.tencent.Qfarm;

import android.graphics.Color;
import android.widget.ImageView;

/**
 * The splash view: a plain placeholder (the app icon on a dark background) shown for
 * SPLASH_MILLIS, after which it hands over to the game through SplashActivity.goHome().
 */
public class VideoView extends ImageView {

	static final long SPLASH_MILLIS = 2000;

	private final SplashActivity splash;
	/**
	 * A single Runnable instance, so removeCallbacks can find exactly the callback that
	 * postDelayed queued.
	 */
	private final Runnable end = new Runnable() {
		public void run() {
			splash.goHome();
		}
	};

	public VideoView(SplashActivity splash) {
		super(splash);
		this.splash = splash;
		setImageResource(R.drawable.icon);
		setScaleType(ScaleType.CENTER);
		setBackgroundColor(Color.BLACK);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The timer starts at attach, not at construction, so a view that is never attached never
		// fires; attaching again after a detach restarts the full delay.
		postDelayed(end, SPLASH_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without this, goHome could still run after the view has left its window.
		removeCallbacks(end);
		super.onDetachedFromWindow();
	}
}
