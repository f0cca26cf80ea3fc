/*
 * Stand-in for the Android support library's ActivityCompat (com.android.support:support-v4), which
 * only comes as an AAR: the one member the app calls, delegating to the platform API (API 23+;
 * the answer arrives in the activity's onRequestPermissionsResult).
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Calls the platform method on every API level, whereas support-v4 does so only from API 23
     * and below that posts checkPermission results to an activity's
     * OnRequestPermissionsResultCallback.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
