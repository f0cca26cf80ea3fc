/*
 * Answers JSON requests about a game pre-download switch and returns JSON strings holding a
 * boolean "state", or "" when nothing could be answered. handleRequest chooses by device
 * manufacturer between the local content-provider path and VendorBridgeHelper. On the local path,
 * dispatchAction maps the request's "action" to a metadata support check, a provider read or a
 * provider write. Each provider call acquires its own unstable client and releases it in a finally
 * block, so no client outlives a call.
 */
package com.belmeno.mgpa.haptic;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadBridge {
    /**
     * Gives "" below API 16, when the cursor is null or empty, or on a RemoteException or
     * JSONException. Otherwise state is true only when column 0 of the first row equals 1, so a
     * value of 2 gives {"state":false}.
     */
    public static String querySwitchStatus() {
        String json = "";
        // acquireUnstableContentProviderClient needs API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Uri uri = Uri.parse("content://com.vivo.game.idle.predownload/pre_download?query=switchStatus&pkgName=" + AppUtil.getGamePackageName());
            ContentProviderClient providerClient = AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient("com.vivo.game.idle.predownload");
            Cursor cursor = null;
            try {
                try {
                    cursor = providerClient.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        boolean state = cursor.getInt(0) == 1;
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("state", state);
                        json = jsonObj.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            } finally {
                CloserUtil.close(cursor);
                releaseClient(providerClient);
            }
        }
        return json;
    }

    /**
     * Catching Throwable turns any failure, including a malformed request, into "".
     */
    public static String handleRequest(String request) {
        try {
            String manufacturer = DeviceUtil.getProductManufacture();
            // vivo devices answer through the local pre-download provider, others through the vendor helper
            return "vivo".equals(manufacturer.toLowerCase()) ? dispatchAction(request) : VendorBridgeHelper.getPreDownloadSwitch(request);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes "1" or "0" with the game package name, ignores the update count and answers with a
     * fresh read, so the caller sees the stored value rather than the requested one. Gives ""
     * below API 16 or on a RemoteException.
     */
    public static String setSwitchStatus(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ContentProviderClient providerClient = AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient("com.vivo.game.idle.predownload");
            try {
                try {
                    Uri uri = Uri.parse("content://com.vivo.game.idle.predownload/pre_download?");
                    ContentValues contentValues = new ContentValues();
                    if (enable) {
                        contentValues.put("switchStatus", "1");
                    } else {
                        contentValues.put("switchStatus", "0");
                    }
                    contentValues.put("pkgName", AppUtil.getGamePackageName());
                    providerClient.update(uri, contentValues, null, null);
                    // querySwitchStatus acquires its own client; this one is released by the
                    // finally only after that read returns.
                    return querySwitchStatus();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return "";
                }
            } finally {
                releaseClient(providerClient);
            }
        }
        return "";
    }

    // ContentProviderClient.close() only exists from API 24; release() before it.
    private static void releaseClient(ContentProviderClient providerClient) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CloserUtil.close(providerClient);
        } else {
            providerClient.release();
        }
    }

    /**
     * GET_META_DATA fills metaData. Support requires the int to be exactly 1; an
     * absent key, or no meta-data at all, gives false.
     */
    public static String isTgpaSupported() throws JSONException {
        boolean isSupport = true;
        try {
            PackageManager packageManager = AppUtil.getAppContext().getPackageManager();
            // An uninstalled package throws NameNotFoundException, which is reported as state
            // false.
            ApplicationInfo gameApp = packageManager.getApplicationInfo("com.vivo.game", PackageManager.GET_META_DATA);
            if (gameApp.metaData == null || 1 != gameApp.metaData.getInt("SUPPORT_TGPA_DOWNLOAD")) {
                isSupport = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isSupport = false;
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("state", isSupport);
        return jsonObj.toString();
    }

    // Routes the request's "action" to the matching handler
    private static String dispatchAction(String request) throws JSONException {
        // A request that is not JSON throws here and handleRequest turns it into "". A missing or
        // unknown action gives "", and setState without "state" writes false. Example:
        // {"action":"setState","state":true} calls setSwitchStatus(true).
        JSONObject inputObj = new JSONObject(request);
        String action = inputObj.optString("action", "");
        switch (action) {
            case "isSupport":
                return isTgpaSupported();
            case "getState":
                return querySwitchStatus();
            case "setState":
                return setSwitchStatus(inputObj.optBoolean("state", false));
            default:
                return "";
        }
    }
}
