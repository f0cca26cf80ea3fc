package oaidsdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in, not part of the product: the OAID SDK, an outside library (not served by Maven
 * Central) that asks the phone maker's id service for the device's open advertising id. It must be
 * initialised first. It answers on the caller's thread: a device with an ANDROID_ID gets an OAID
 * made from it (the same on each request); a device without one, or a request before init, is
 * answered unsupported.
 */
public final class OaidSdk {
    private static final String TAG = "OaidSdk";
    private static volatile boolean initialised = false;

    public interface Listener {
        void onOaid(boolean supported, String oaid);
    }

    private OaidSdk() {
    }

    public static void init(Context context) {
        initialised = context != null;
    }

    public static void getOaid(Context context, Listener listener) {
        String androidId = initialised
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        String oaid = TextUtils.isEmpty(androidId) ? null
                : UUID.nameUUIDFromBytes(("oaid|" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
        Log.i(TAG, "oaid request" + (initialised ? "" : " before init") + " -> " + oaid);
        listener.onOaid(oaid != null, oaid);
    }
}
