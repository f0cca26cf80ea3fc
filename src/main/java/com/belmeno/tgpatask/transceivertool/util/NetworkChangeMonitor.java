/*
 * Keeps a timestamped history of connectivity changes so a report can list the network transitions
 * within a time window. register installs a broadcast receiver for connectivity changes on the
 * application context. Each broadcast submits a task that refreshes TransceiverManager's network
 * info and appends an entry with the access type before and after to eventList.
 * getNetworkChangeInfo concatenates the entries in a range. register and unregister do nothing
 * when the control config disables the feature or the manager has no application context.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

//网络检查
public class NetworkChangeMonitor {
    /**
     * Set by register just before registration and cleared by unregister only after
     * unregisterReceiver succeeds; a non-null value makes register return early and is required by
     * unregister.
     */
    BroadcastReceiver listener = null;
    /**
     * Copy-on-write list, so getNetworkChangeInfo can iterate while the background task appends.
     */
    CopyOnWriteArrayList<Pair<Long, String>> eventList = new CopyOnWriteArrayList<>();

    private NetworkChangeMonitor() {
    }

    public static NetworkChangeMonitor getInstance() {
        return NetworkChangeMonitorInstance.INSTANCE;
    }

    public void register() {
        if(!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()){
            LogUtil.e("TGPATask", "netChange func has been closed");
            return;
        }

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "\u8fd8\u672a\u8fdb\u884c\u6709\u6548\u521d\u59cb\u5316");
            return;
        }

        if (listener != null) {
            LogUtil.w("TGPATask", "\u5df2\u7ecf\u6ce8\u518c\u4e86\u76d1\u542c\u7f51\u7edc\u5207\u6362");
            return;
        }
        try {
            // Each new registration starts with an empty history.
            eventList.clear();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            listener = getNetworkChangeReceiver();
            TransceiverManager.getInstance().getAppContext().registerReceiver(listener, intentFilter);
            LogUtil.i("TGPATask", "start netChange monitor success");
        } catch (Exception e) {
            LogUtil.e("TGPATask", e.toString());
        }
    }

    public void unregister() {
        if(!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()){
            LogUtil.e("TGPATask", "netChange func has been closed");
            return;
        }

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPATask", "\u8fd8\u672a\u8fdb\u884c\u6709\u6548\u521d\u59cb\u5316");
            return;
        }

        if (listener == null) {//还未注册
            LogUtil.w("TGPATask", "regester netChange monitor firstly");
            return;
        }
        try {
            TransceiverManager.getInstance().getAppContext().unregisterReceiver(listener);
            LogUtil.w("TGPATask", "stop netChange monitor success");
            listener = null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("TGPATask", String.format("stop netChange monitor ERROR:%s", e.toString()));
        }
    }

    private BroadcastReceiver getNetworkChangeReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadCastAction = intent.getAction();

                LogUtil.i("TGPATask", String.format("onReceive:%s", broadCastAction));
                //网络发生变化
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(broadCastAction)) {
                    LogUtil.i("TGPATask", "CONNECTIVITY_CHANGE");
                    // The refresh and the bookkeeping run as a task submitted through
                    // ThreadPoolManager rather than inside onReceive itself.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            long curts = System.currentTimeMillis();
                            // The entry captures netaccesstype before and after
                            // refreshNetworkInfo, giving "<ms> <before> <after>;", for example
                            // "1000 A B;".
                            String eventInfo = String.format(Locale.ENGLISH, "%d %s", curts, TransceiverManager.getInstance().netaccesstype);
                            TransceiverManager.getInstance().refreshNetworkInfo();
                            eventInfo = String.format("%s %s;", eventInfo, TransceiverManager.getInstance().netaccesstype);

                            // Once more than 64 entries exist the whole history is dropped before
                            // adding, so it holds at most 65 entries and earlier events disappear
                            // from later reports.
                            if (eventList.size() > 64) {
                                eventList.clear();
                            }
                            eventList.add(new Pair<>(curts, eventInfo));
                        }
                    };
                    ThreadPoolManager.getInstance().executeTaskBySingleExecutor(r);
                }
            }
        };
    }

    public String getNetworkChangeInfo(long firstReport, long reportTimestamp) {
        StringBuilder res = new StringBuilder();
        for (Pair<Long, String> item : eventList) {
            // The window is half-open, keeping timestamps t with firstReport <= t <
            // reportTimestamp; entries are joined using only their own trailing semicolons, and an
            // empty string means no events.
            if (item.first < firstReport || item.first >= reportTimestamp) continue;
            res.append(item.second);
        }
        return res.toString();
    }

    /**
     * Holder class: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class NetworkChangeMonitorInstance {
        private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }
}
