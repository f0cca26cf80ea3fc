/*
 * Starts the SDK inside the game's process. On every call, init prepares the app context, the log
 * directory, the config and debug logging, and sets the game's callback on the message dispatcher.
 * On the first call only, it also sets up the reporter, registers the observers that handle the
 * game's messages and hands the pre-download to the game side. startFeatures is a separate step
 * that turns the device features and both kinds of download on, in a fixed order.
 */
package com.belmeno.mgpa;

import android.content.Context;

import com.belmeno.mgpa.cloud.CloudConfigRequest;
import com.belmeno.mgpa.config.ConfigManager;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.download.BgPreDownloadHelper;
import com.belmeno.mgpa.haptic.HapticManager;
import com.belmeno.mgpa.haptic.ScreenRecordBridge;
import com.belmeno.mgpa.haptic.ThermalMonitor;
import com.belmeno.mgpa.haptic.VendorBridgeHelper;
import com.belmeno.mgpa.l.RouterManager;
import com.belmeno.mgpa.observer.CloudConfigObserver;
import com.belmeno.mgpa.observer.DataForwardObserver;
import com.belmeno.mgpa.observer.FpsObserver;
import com.belmeno.mgpa.observer.NetLatencyObserver;
import com.belmeno.mgpa.observer.SceneObserver;
import com.belmeno.mgpa.observer.ThreadAffinityObserver;
import com.belmeno.mgpa.observer.ThreadMatchRulesObserver;
import com.belmeno.mgpa.observer.VendorObserver;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;

/**
 * The SDK's start, called by the game when it is created. After it the game hands its data to
 * MessageDispatcher.getInstance().dispatch(...) and hears the SDK through its callback.
 */
public final class MGPASdk {
    /**
     * Marks that the once-per-process part of init has run. It is read and written only inside the
     * synchronized init, so two threads cannot both register the observers.
     */
    private static boolean sStarted = false;

    private MGPASdk() {
    }

    /**
     * May be called again (the game's activity is created anew): the context, the configs and the
     * callback are taken again; the default report config and the observers, once per process.
     */
    public static synchronized void init(Context context, MessageDispatcher.GameCallback callback) {
        AppUtil.init(context);
        // mkdirs returns false when the directory already exists, so the result is ignored and
        // repeated inits do no harm here.
        new File(SdkUtil.getLogDir()).mkdirs();
        ConfigManager.getInstance().loadConfig();
        // Read after loadConfig has run. When debug is on, each init moves the previous debug log
        // aside and starts a new file.
        boolean debug = AppDataUtil.isDebugMode();
        LogUtil.setDebugLogOpen(debug);
        if (debug) {
            SdkUtil.backupOldDebugLogFile();
            SdkUtil.createNewDebugLogFile();
        }
        // heard from the activity's first resume on, so the first trip to the background is heard
        ForegroundCallbacks.get(context);

        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        // Set outside the once-only block, so a re-created activity's new callback replaces the
        // old one.
        dispatcher.setGameCallback(callback);
        if (!sStarted) {
            sStarted = true;
            // the cloud config taken later re-inits the Reporter with its event report config
            Reporter.init(CloudConfigRequest.getDomain() + Reporter.URL_DEFAULT_REPORT,
                    EventReportConfig.getDefault(), BuildConfig.INTERNATIONAL, "");
            // Kept inside the once-only block, so each observer is registered a single time per
            // process however often init runs.
            dispatcher.addObserver(new SceneObserver());
            dispatcher.addObserver(new FpsObserver());
            dispatcher.addObserver(new DataForwardObserver());
            dispatcher.addObserver(new ThreadMatchRulesObserver());
            dispatcher.addObserver(new NetLatencyObserver());
            dispatcher.addObserver(new ThreadAffinityObserver());
            dispatcher.addObserver(new VendorObserver());
            dispatcher.addObserver(new CloudConfigObserver());
            // the game takes over the pre-download: the service's process is closed, progress goes to the game
            BgPreDownloadHelper.getInstance().preProcess();
        }
        LogUtil.print("MGPA " + BuildConfig.VERSION_NAME + " started, server: " + CloudConfigRequest.getDomain());
    }

    /**
     * The device features that the cloud config switches on and sets up, started (again) with each
     * cloud config taken: the vendor bridge, haptics, thermal monitor, screen record and router
     * (the thermal monitor and router register their listeners once per process);
     * and the game-side pre-download and hotfix downloads.
     */
    public static void startFeatures() {
        // Nothing here remembers an earlier call. A second cloud config therefore runs every step
        // again, including both download fetches.
        VendorBridgeHelper.initVendorBridge();
        HapticManager.getInstance().initPlayers();
        ThermalMonitor.startMonitoring();
        ScreenRecordBridge.init();
        RouterManager.startRouter();
        BgPreDownloadHelper.getInstance().initAndFetchTasks();
        BgPreDownloadHelper.getInstance().initAndFetchHotfixTasks();
    }
}
