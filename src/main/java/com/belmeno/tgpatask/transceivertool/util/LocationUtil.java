/*
 * Caches the device's newest last-known position as a "lat,lng" string. refreshLocation picks the
 * most recent fix among the enabled providers and stores it in a volatile static. getLocation only
 * reads that string and never touches the location service, so the value changes only when
 * refreshLocation runs again.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.Locale;

/**
 * The device's last known position ("lat,lng"), read with the cloud's location switch and the
 * location permission; "" otherwise.
 */
public class LocationUtil {
    /**
     * Volatile so a refresh on one thread is seen by readers on others; empty until the first
     * successful refresh.
     */
    private static volatile String sLocation = "";

    public static void refreshLocation(Context context) {
        // Any of the three checks failing clears the stored value, so turning the switch off or
        // revoking the permission also drops an earlier position.
        if (context == null || !TransceiverManager.getInstance().getControlConfig().getLocationAvailable()
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sLocation = "";
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp; for example, a fix taken at time 200
                // replaces one taken at 100.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            sLocation = best == null ? "" : String.format(Locale.ENGLISH, "%.6f,%.6f", best.getLatitude(), best.getLongitude());
        } catch (Exception e) {
            // A failure leaves sLocation as it was, because the value is only assigned after every
            // call has succeeded.
            LogUtil.e("TGPATask", "refresh location failed:" + e.toString());
        }
    }

    public static String getLocation() {
        return sLocation;
    }
}
