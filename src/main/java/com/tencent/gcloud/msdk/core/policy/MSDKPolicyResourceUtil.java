/*
 * Each getter passes its resource type to getResourceId, which resolves the name with
 * Resources.getIdentifier against the context's package name.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, so the activity works with the app's own R.
 */
public class MSDKPolicyResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getResourceId(context, name, "id");
	}

	public static int getArrayId(Context context, String name) {
		return getResourceId(context, name, "array");
	}

	public static int getStringId(Context context, String name) {
		return getResourceId(context, name, "string");
	}

	private static int getResourceId(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// check for 0 before using the id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
