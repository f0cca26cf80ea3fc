/*
 * Static helpers for the policy screens: they read the current activity's manifest meta-data,
 * start an activity from a class name, load an asset into bytes, show a short toast, test whether
 * a data file exists and check requested permissions. The meta-data read feeds isDebug and
 * isFileExist, where the IS_MSDK_V5 flag decides which app directory a relative name is resolved
 * against. Failures are logged through MSDKPolicyLog and turned into fallback results rather than
 * thrown.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MSDKPolicyHelper {

	public static final String MSDK_POLICY_ACTIVITY_TAG = "MSDKPolicyActivity";
	public static final String MSDK_POLICY_DEBUG = "MSDK_POLICY_DEBUG";
	public static final String IS_MSDK_V5 = "IS_MSDK_V5";

	/**
	 * The context must be an Activity; any other context fails the cast, the exception is logged,
	 * and an empty Bundle comes back, so callers never get null and fall back to their defaults.
	 */
	public static Bundle getMetaDataInActivity(Context context) {
		try {
			ActivityInfo activityInfo = ((Activity) context)
					.getPackageManager().getActivityInfo(
							((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
			if (activityInfo.metaData != null) {
				return activityInfo.metaData;
			}
		} catch (Exception e) {
			MSDKPolicyLog.e(context, MSDK_POLICY_ACTIVITY_TAG,
					e.getMessage());
		}
		return new Bundle();
	}

	public static void gotoActivityByName(Context context, String activityName, Intent intentData) {
		MSDKPolicyLog.d(context, MSDK_POLICY_ACTIVITY_TAG, "gotoActivityByName : " + activityName);
		try {
			// The class is looked up by its fully qualified name; if it is missing or the start
			// fails, the error is only logged at debug level and nothing is launched.
			Class<?> aClass = Class.forName(activityName);
			Intent intent = new Intent(context, aClass);
			intent.putExtras(intentData);
			context.startActivity(intent);
		}catch (Exception e){
			MSDKPolicyLog.d(context, MSDK_POLICY_ACTIVITY_TAG, e.getMessage());
		}
	}

	public static byte[] readFileFromAssets(Context context, String fileName) {
		byte[] buffer = null;

		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			// The buffer is sized from available() and one read call fills it; a -1 result is only
			// logged and the buffer is still returned, while a failed open leaves it null.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			buffer = new byte[size];
			if (is.read(buffer) == -1) {
				MSDKPolicyLog.e(context, MSDK_POLICY_ACTIVITY_TAG, "read from asset error");
			}
		} catch (IOException ex) {
			MSDKPolicyLog.e(context, MSDK_POLICY_ACTIVITY_TAG, ex.getMessage());
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					MSDKPolicyLog.e(context, MSDK_POLICY_ACTIVITY_TAG, e.getMessage());
				}
		}
		return buffer;
	}

	public static void showToast(Context context, String message) {
		// The application context is used so the toast keeps no reference to an activity.
		Context appContext = context.getApplicationContext();
		Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
	}

	public static boolean isDebug(Context context) {
		Bundle bundle = getMetaDataInActivity(context);
		return bundle.getBoolean(MSDK_POLICY_DEBUG, false);
	}

	public static boolean isFileExist(Context context, String fileName) {
		Bundle bundle = getMetaDataInActivity(context);
		String absoluteFileName;
		// The flag defaults to true when absent. Example: for "a.db" that is not an existing file
		// as given, V5 checks getFilesDir()/a.db and V3 checks getDatabasePath("a.db").
		boolean isMSDKV5 = bundle.getBoolean(IS_MSDK_V5, true);
		if (isMSDKV5) {
			absoluteFileName = getAbsoluteFilePathV5(context, fileName).toString();
		}
		else {
			absoluteFileName = getAbsoluteFilePathV3(context, fileName).toString();
		}

		File file = new File(absoluteFileName);
		return file.exists();
	}

	private static File getAbsoluteFilePathV3(Context context, String fileName) {
		File file = new File(fileName);
		if (!file.isFile()) {
			String absoluteFileName = context.getDatabasePath(fileName).toString();
			file = new File(absoluteFileName);
		}
		return file;
	}

	private static File getAbsoluteFilePathV5(Context context, String fileName) {
		File file = new File(fileName);
		if (!file.isFile()) {
			String absoluteFileName = context.getFilesDir().toString()
					+ File.separator + fileName;
			file = new File(absoluteFileName);
		}
		return file;
	}

	public static boolean hasPermissionInManifest(Context context, String permission) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// An exact, case-sensitive match against the requested permissions; a missing list or
			// a failed lookup yields false.
			if (pi.requestedPermissions != null) {
				for (String s : pi.requestedPermissions) {
					if (s.equals(permission)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			MSDKPolicyLog.e(context, MSDK_POLICY_ACTIVITY_TAG, e.getMessage());
		}
		return false;
	}
}
