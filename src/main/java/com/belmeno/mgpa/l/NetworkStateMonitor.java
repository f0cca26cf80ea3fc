/*
 * Tracks whether the app is in the foreground and since when it has been in the background, and
 * turns Wi-Fi changes into router events for EventDispatcher. Wi-Fi coming up while in the
 * foreground dispatches event 4 so RouterManager looks for the router, and Wi-Fi lost dispatches
 * event 8 so it releases the link. Below API 24 the changes come from a broadcast receiver, and
 * from API 24 from a network callback limited to Wi-Fi. RouterManager.startRouter calls both
 * monitor methods once, and its heartbeat reads foreground and getBackgroundDuration to drop the
 * link after a long stay in the background.
 */
package com.belmeno.mgpa.l;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belmeno.mgpa.config.EventDispatcher;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks;
import com.belmeno.mgpa.toolkit.util.LogUtil;

//监听网络变化和系统前后台
public class NetworkStateMonitor {

    //前后台状态
    public static boolean foreground = true;
    /**
     * Stays 0 until the first move to the background, so the duration means something only while
     * foreground is false, which is when RouterManager reads it.
     */
    private static long backgroundSince;

    public static long getBackgroundDuration() {
        return System.currentTimeMillis() - backgroundSince;
    }

    public static void monitorForeground(Context context) {
        ForegroundCallbacks.get(context).addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                foreground = true;

                //当app由后台进入前台,wifi已经被连接,路由未连接的情况下,触发重新检测
                if (!RouterManager.isRouterConnected() && NetworkAddresses.isWifiConnected(AppUtil.getAppContext())) {
                    LogUtil.debug("wifi is available, and app is in foreground, start to check router!");

                    // The Wi-Fi handlers below skip event 4 while in the background, so a
                    // connection made then is picked up here. The third argument is the delay in
                    // ms, 0 to run at once.
                    EventDispatcher.getInstance().dispatch(
                            4, "", 0);
                }
            }

            @Override
            public void onBecameBackground() {
                backgroundSince = System.currentTimeMillis();
                foreground = false;
            }
        });
    }

    //监听wifi状态变化
    public static void monitorWifiNetwork(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered on the application context, so it is not tied to the lifetime of the
            // given context.
            AppUtil.getAppContext().registerReceiver(new NetworkStateReceiver(), filter);
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Unlike the broadcast path, addresses are not refreshed here while in the
                    // background.
                    if (!foreground) {
                        LogUtil.debug("wifi is available, but app is in background, no need to check&connect!");
                        return;
                    }

                    LogUtil.debug("wifi is available, and app is in foreground, start to check router!");
                    NetworkAddresses.refreshAddresses(AppUtil.getAppContext());
                    EventDispatcher.getInstance().dispatch(
                            4, "", 0);
                }

                @Override
                public void onLost(Network network) {
                    LogUtil.debug("wifi is lost, start to release router resource!");
                    EventDispatcher.getInstance().dispatch(
                            8, "", 0);
                }
            });
        }
    }

    private static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // DISCONNECTED releases the link. CONNECTED refreshes addresses even in the
                    // background and checks for the router only in the foreground. Other states,
                    // such as CONNECTING, are only logged.
                    if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        LogUtil.debug("wifi is disconnected!");
                        EventDispatcher.getInstance().dispatch(
                                8, "", 0);
                    } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        NetworkAddresses.refreshAddresses(AppUtil.getAppContext());

                        if (!foreground) {
                            LogUtil.debug("wifi is available, but app is in background, no need to check&connect!");
                            return;
                        }

                        LogUtil.debug("wifi is available, and app is in foreground, start to check router!");
                        EventDispatcher.getInstance().dispatch(
                                4, "", 0);
                    } else {
                        LogUtil.debug("network state changed, wifi state: %s", networkInfo.getState().name());
                    }
                }
            } catch (Throwable throwable) {
                // Any failure, such as a missing network extra, is logged and dropped, so the
                // receiver never throws.
                LogUtil.error("network state changed, check wifi state exception!");
                throwable.printStackTrace();
            }
        }
    }
}
