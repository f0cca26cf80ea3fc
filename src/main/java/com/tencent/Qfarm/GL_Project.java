/*
 * Main activity that starts the game's SDKs and routes their callbacks into native code. onCreate
 * starts a HandlerThread named GLThread, whose Handler runs the work posted by runOnGLThread one
 * item at a time. It then shows a simple text view and sets up the performance SDK, the
 * transceiver and touch sampling, in that order. SDK messages reach nativeOnSdkMessage on that
 * worker thread, while transceiver notifications call nativeOnTransceiverMessage on the SDK's own
 * thread and return its int result. onDestroy stops sampling, lets the worker thread finish its
 * pending work and clears the static activity reference.
 */
package com.tencent.Qfarm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.widget.TextView;

import com.belmeno.mgpa.MGPASdk;
import com.belmeno.mgpa.cloud.CloudConfigRequest;
import com.belmeno.mgpa.common.constant.ActionState;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.transceiver.TransceiverTool;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;
import com.tencent.turingsmi.sdk.TuringSMIConfig;
import com.tencent.turingsmi.sdk.TuringSMIImpl;
import com.tencent.turingsmi.sdk.TuringSMIJob;

/**
 * The game's main activity. The game's renderer and native engine are not part of this build:
 * its screen is a plain stand-in view, and its GL thread is a plain worker thread that runs the
 * tasks posted with runOnGLThread, apart from the UI thread.
 */
public class GL_Project extends Activity {

	/**
	 * Static handle to the live activity: set in onCreate, and cleared in onDestroy only while it
	 * still points to that instance.
	 */
	private static GL_Project sActivity = null;

	private HandlerThread glThread;
	private Handler glHandler;
	private TuringSMIImpl touchSampling;

	public static GL_Project getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		glThread = new HandlerThread("GLThread");
		// Started before getLooper, which waits for a running thread's looper; called before
		// start, it would return null and the Handler constructor would fail.
		glThread.start();
		glHandler = new Handler(glThread.getLooper());

		TextView gameView = new TextView(this);
		gameView.setText(R.string.app_name);
		gameView.setTextColor(Color.WHITE);
		gameView.setBackgroundColor(Color.rgb(46, 139, 87));
		gameView.setGravity(Gravity.CENTER);
		setContentView(gameView);

		// The game-performance SDK starts with the game; its messages reach the engine on the GL
		// thread, and the game tells it that its main screen is up.
		MGPASdk.init(this, new MessageDispatcher.GameCallback() {
			public void onMessage(final int type, final String json) {
				// Posting to the worker thread keeps every native SDK message on one thread, in
				// the order they arrived.
				runOnGLThread(new Runnable() {
					public void run() {
						nativeOnSdkMessage(type, json);
					}
				});
			}
		});
		MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), ActionState.MAIN_UI.getValue());

		// The network-diagnostics SDK: its task server is the SDK's server of the INI config, and
		// what it tells the game reaches the engine, whose answer it gets back.
		TransceiverTool transceiver = TransceiverTool.getInstance();
		transceiver.initTransceiver(getPackageName(), "", CloudConfigRequest.getDomain(), getApplicationContext(), "start");
		transceiver.registerCallback(new ITransceiverCallback() {
			public int notifySystemInfo(String info) {
				// Called directly rather than posted, because the SDK gets the native int result
				// back as the return value.
				return nativeOnTransceiverMessage(info);
			}
		});
		transceiver.startTransceiver();

		touchSampling = new TuringSMIImpl(this, new TuringSMIJob.Builder().setTuringSMIConfig(new TuringSMIConfig(10, 50)).build());
		// Sampling is tied to this activity and is stopped in onDestroy; touchSampling must be set
		// here before onDestroy can run.
		touchSampling.start(StartConfig.build().setMonitorActivity(this), null);
	}

	/** The app's ids with the QQ and WeChat platforms. */
	public static class BaseInfo {
		public String qqAppId;
		public String wxAppId;
	}

	/** The app's platform ids, from its string resources qq_app_id and wx_app_id. */
	public BaseInfo getBaseInfo() {
		BaseInfo info = new BaseInfo();
		info.qqAppId = getString(R.string.qq_app_id);
		info.wxAppId = getString(R.string.wx_app_id);
		return info;
	}
	private static native void nativeOnSdkMessage(int type, String json);
	private static native int nativeOnTransceiverMessage(String json);

	public void runOnGLThread(Runnable task) {
		// Tasks run one at a time in posting order. After onDestroy has quit the thread, post
		// returns false and the task is dropped without running.
		glHandler.post(task);
	}

	@Override
	protected void onDestroy() {
		// Sampling stops first, while the activity and its thread are still intact.
		touchSampling.stop(StopConfig.build());
		// quitSafely runs the messages that are already due and then stops the looper; later posts
		// are refused.
		glThread.quitSafely();
		// A newer instance may already have replaced the reference, for instance when a recreated
		// activity's onCreate runs before this onDestroy, so only a reference to this instance is
		// cleared.
		if (sActivity == this) {
			sActivity = null;
		}
		super.onDestroy();
	}
}
