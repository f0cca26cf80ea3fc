/*
 * Stand-in for the Android support library's ContextCompat (com.android.support:support-v4), which
 * only comes as an AAR: the one member the app calls, delegating to the platform API.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
