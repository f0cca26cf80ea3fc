/*
 * Reports the serving cell's id and signal strength, as allowed by the switches in
 * TransceiverManager's control config. register posts the creation of a PhoneStateListener to the
 * main thread, and its callbacks refresh lastDbm; unregister clears the fields at once and posts
 * the listener's removal the same way. getBaseStation starts from the cached dBm and, when
 * permitted, reads the first registered cell from getAllCellInfo to fill the cell id and, if still
 * empty, the dBm. The listener field is written under the instance lock.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.List;

/**
 * The serving cell: its id ("cid", with the cloud's station switch) and signal in dBm ("dbm",
 * with the dbm switch). While registered, a signal-strength listener (on the main looper) keeps
 * the latest dBm; otherwise the cell list is read on demand (location permission needed).
 */
public class BaseStationManager {
    private static final String TAG = "TGPATask";
    /**
     * Set by the posted registration on the main thread; register does nothing while it is
     * non-null.
     */
    private PhoneStateListener listener = null;
    /**
     * Latest dBm as text from the listener; it is "" until the first callback and after
     * unregister. It is volatile because the main thread writes it and any thread reads it.
     */
    private volatile String lastDbm = "";

    private BaseStationManager() {
    }

    public static BaseStationManager getInstance() {
        return BaseStationManagerInstance.INSTANCE;
    }

    private static TelephonyManager telephony() {
        Context context = TransceiverManager.getInstance().getAppContext();
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public synchronized void register() {
        final TelephonyManager tm = telephony();
        // Does nothing without a context, when a listener is already set, or when the dbm switch
        // is off.
        if (tm == null || listener != null || !TransceiverManager.getInstance().getControlConfig().getDbmAvailable()) {
            return;
        }
        // Created on the main thread, so the listener's callbacks are delivered on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseStationManager.this) {
                    listener = new PhoneStateListener() {
                        @Override
                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                            // Before API 29 the GSM value is converted, e.g. ASU 20 gives 2*20-113
                            // = -73 dBm. From API 29 the first entry of the cell strengths is
                            // used, and an empty list keeps the previous value.
                            if (Build.VERSION.SDK_INT < 29) {
                                // GSM signal in ASU, 0..31
                                lastDbm = String.valueOf(2 * signalStrength.getGsmSignalStrength() - 113);
                            } else if (!signalStrength.getCellSignalStrengths().isEmpty()) {
                                lastDbm = String.valueOf(signalStrength.getCellSignalStrengths().get(0).getDbm());
                            }
                        }
                    };
                    tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    LogUtil.i(TAG, "base station listener registered");
                }
            }
        });
    }

    public synchronized void unregister() {
        final TelephonyManager tm = telephony();
        // The old listener is captured and the fields are cleared under the lock, so a register
        // call right after this starts anew while the removal is still pending.
        final PhoneStateListener old = listener;
        listener = null;
        lastDbm = "";
        if (tm != null && old != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tm.listen(old, PhoneStateListener.LISTEN_NONE);
                    LogUtil.i(TAG, "base station listener unregistered");
                }
            });
        }
    }

    /**
     * Never null: "cid" and "dbm", each "" when switched off or unknown.
     */
    public HashMap<String, String> getBaseStation() {
        HashMap<String, String> ret = new HashMap<>();
        ret.put("cid", "");
        ret.put("dbm", lastDbm);
        TelephonyManager tm = telephony();
        Context context = TransceiverManager.getInstance().getAppContext();
        boolean station = TransceiverManager.getInstance().getControlConfig().getStationAvailable();
        boolean dbm = TransceiverManager.getInstance().getControlConfig().getDbmAvailable();
        // With the dbm switch off, even a cached value is blanked.
        if (!dbm) {
            ret.put("dbm", "");
        }
        // Returns the defaults without telephony, with both switches off, or without fine location
        // permission. context is only used once tm is non-null, which needs a context.
        if (tm == null || (!station && !dbm)
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ret;
        }
        try {
            List<CellInfo> cells = tm.getAllCellInfo();
            for (CellInfo cell : cells == null ? java.util.Collections.<CellInfo>emptyList() : cells) {
                if (!cell.isRegistered()) {
                    continue;
                }
                String cid = "";
                // MAX_VALUE marks no reading; any other CellInfo type leaves cid "" and level
                // unset.
                int level = Integer.MAX_VALUE;
                if (cell instanceof CellInfoLte) {
                    cid = String.valueOf(((CellInfoLte) cell).getCellIdentity().getCi());
                    level = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
                } else if (cell instanceof CellInfoWcdma) {
                    cid = String.valueOf(((CellInfoWcdma) cell).getCellIdentity().getCid());
                    level = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                } else if (cell instanceof CellInfoGsm) {
                    cid = String.valueOf(((CellInfoGsm) cell).getCellIdentity().getCid());
                    level = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
                }
                if (station) {
                    ret.put("cid", cid);
                }
                // The listener's value wins: with lastDbm "-85" and a cell at -90, "-85" stays.
                // The cell only fills an empty dBm.
                if (dbm && ret.get("dbm").isEmpty() && level != Integer.MAX_VALUE) {
                    ret.put("dbm", String.valueOf(level));
                }
                break;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "read cell info failed:" + e.toString());
        }
        return ret;
    }

    private static class BaseStationManagerInstance {
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }
}
