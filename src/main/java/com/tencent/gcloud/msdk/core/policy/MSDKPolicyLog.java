/*
 * A thin logging front for the policy code. Info and error lines always go to android.util.Log;
 * debug lines are written only under a flag set per activity. Only d uses the context argument.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MSDKPolicyLog {

	/**
	 * Debug lines are written only when the calling activity's meta-data sets MSDK_POLICY_DEBUG.
	 * Other contexts (the application context) have no such meta-data and skip them, so the
	 * meta-data lookup, which logs through e() when it fails, never comes back here.
	 */
	public static void d(Context context, String tag, String msg) {
		if (context instanceof Activity && MSDKPolicyHelper.isDebug(context)) {
			// String.valueOf turns a null message into the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(Context context, String tag, String msg) {
		// The context is unused here; info lines are always written.
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(Context context, String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
