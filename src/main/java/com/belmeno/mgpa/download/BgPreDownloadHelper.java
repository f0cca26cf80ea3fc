/*
 * Coordinates background pre-download for the app: it turns the cloud pre-download settings into a
 * local config, hands tasks to BgPreDownloadProxy, and trims the pre-download directory by file
 * age and total size. initAndFetchTasks must run first, because the whoCtrl value it stores in
 * mCloudConfig later gates string commands, the periodic task refresh, and whether the foreground
 * listener is registered. When that value is "tgpa", app foreground/background changes drive
 * downloads: background starts them once battery, Wi-Fi and scene checks pass, and foreground
 * stops them. The string commands, the hotfix start and cleanup requests all funnel through the
 * same proxy singleton.
 */
package com.belmeno.mgpa.download;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.PreDownloadConfig2;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.common.constant.ActionState;
import com.belmeno.mgpa.cloud.CloudConfigRequest;
import com.belmeno.mgpa.report.BeaconReporter;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

public class BgPreDownloadHelper implements ForegroundCallbacks.Listener {
    public static final String TAG = (AppConfig.LOG_PREFIX + "-PreDownloadMgr");
    private static final String HOTFIX_ROUTE = "/task/pd_pkg_ver_v3";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile BgPreDownloadHelper sInstance;
    /**
     * Seconds since the epoch of the last accepted task refresh; it starts at 0, so the first call
     * to updateBgPreDownloadNewTask always passes the three-hour throttle.
     */
    public static long sLastBgPreDownloadUpdateTime = 0;
    /**
     * Passed to postDelayed, so background starts wait 3 milliseconds.
     */
    private final static int DELAY_START_TASK = 3;

    /**
     * Bound to the main looper, so listener changes and background starts posted here run on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds defaults until initAndFetchTasks replaces it; if no cloud pre-download config exists,
     * these defaults stay in force.
     */
    private BgDownloadCloudConfig mCloudConfig = BgDownloadCloudConfig.createDefaultConfig();

    public static BgPreDownloadHelper getInstance() {

        if (sInstance == null) {
            synchronized (BgPreDownloadHelper.class) {
                if (sInstance == null) {
                    sInstance = new BgPreDownloadHelper();
                }
            }
        }
        return sInstance;
    }

    private boolean isPreDownloadScene() {
        // 只能在主界面上进行预下载
        return CloudCtrl.getCurrentScene().equals(ActionState.MAIN_UI.getValue());
    }

    public void initAndFetchTasks(){
        PreDownloadConfig2 cloudConfig = ConfigManager.getInstance().config.preDownloadConfig;
        if (cloudConfig != null) {
            // Units are converted here: fileOverdueHours 24 becomes 86,400,000 ms, and
            // spaceLimitMb 200 becomes 209,715,200 bytes, matching what cleanFiles and
            // cleanFilesBySpace compare against.
            this.mCloudConfig = new BgDownloadCloudConfig(
                    cloudConfig.minBattery,
                    cloudConfig.needWifi,
                    cloudConfig.threadCount,
                    cloudConfig.retryCount,
                    cloudConfig.timeoutSeconds,
                    cloudConfig.fileOverdueHours * 60 * 60 * 1000L,
                    CloudCtrl.isFlagOpen(),
                    CloudCtrl.isBgPreDownloadOpen(),
                    cloudConfig.spaceLimitMb * 1024L * 1024L,
                    cloudConfig.extra);

            // Control passes to the game when whoCtrl is "game" or when Wi-Fi is not required,
            // even if whoCtrl says otherwise.
            boolean ctrlByGame = "game".equals(mCloudConfig.getWhoCtrl()) ||
                    !cloudConfig.needWifi;

            BgPreDownloadProxy.getInstance().init(ctrlByGame, mCloudConfig.getWhoCtrl());
            BgPreDownloadProxy.getInstance().updateBgPreDownloadNewTask();
            // Age-based cleanup runs before size-based cleanup, so the space check only counts
            // files that survived the expiry pass.
            cleanFiles(mCloudConfig.getFileOverdueTime());
            cleanFilesBySpace(mCloudConfig.getSpaceLimitation());

            // Only under "tgpa" control does this helper react to foreground/background changes;
            // other modes rely on string commands.
            if ("tgpa".equals(mCloudConfig.getWhoCtrl())) {
                addForegroundCallbackListener();
            }
        }
    }

    public void initAndFetchHotfixTasks(){
        if(CloudCtrl.isHotfixOpen()){
            // Hotfix always initialises the proxy as game-controlled, regardless of the cloud
            // whoCtrl value.
            BgPreDownloadProxy.getInstance().init(true, "game");
            BgPreDownloadProxy.getInstance().startHotfix(CloudConfigRequest.getDomain() + HOTFIX_ROUTE);
        }
    }

    public void preProcess() {
        // Any running pre-download child process is told to close before the callback
        // implementation is installed.
        stopChildProcess();

        BgPreDownloadProxy.getInstance().setCallbackImpl();
    }

    public void cleanFile(){
        cleanFiles(mCloudConfig.getFileOverdueTime());
    }

    /**
     * Deletes every directory entry whose age is at least overdueTime. For example, with
     * 86,400,000 ms, a file last modified 25 hours ago is removed. Each attempt is reported with
     * reason "0" whether or not delete succeeded.
     */
    public void cleanFiles(long overdueTime) {
        File bgPreDownLoadDir = new File(SdkUtil.getPreDownloadDir());
        File [] files = bgPreDownLoadDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (final File file: files) {
            if (System.currentTimeMillis() - file.lastModified() >= overdueTime) {
                boolean result = file.delete();
                LogUtil.d(TAG, "[cleanFiles]: delete file: " + file.getName() + " by overdueTime.");
                BeaconReporter.reportFileClean(file, result,"0");
            }
        }
    }

    /**
     * Removes the oldest files until the total size drops below ceilingSize; a negative ceiling
     * means unlimited. For example, with a 100 MB ceiling and files of 60, 50 and 30 MB (oldest
     * first, total 140), only the 60 MB file goes, leaving 80 MB.
     */
    public void cleanFilesBySpace(long ceilingSize) {
        if (ceilingSize < 0) {
            LogUtil.d(TAG, "[cleanFilesBySpace]: no limit");
            return;
        }
        File bgPreDownLoadDir = new File(SdkUtil.getPreDownloadDir());
        LinkedList<File> fifoQueue = new LinkedList<>();

        File [] files = bgPreDownLoadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // 过滤文件夹
                return pathname.isFile();
            }
        });
        if(files == null || files.length == 0) {
            return;
        }

        long currentSize = 0;
        for (File file: files) {
            fifoQueue.add(file);
            currentSize += file.length();
        }

        LogUtil.d(TAG, "[cleanFilesBySpace]: totalSize: " + currentSize / 1024 / 1024 + " MB" +
                " celling: " + ceilingSize / 1024 / 1024 + " MB");

        // A total exactly equal to the ceiling still triggers trimming, matching the loop
        // condition below.
        if (currentSize < ceilingSize) {
            return;
        }

        // Ascending lastModified puts the oldest file at the head, so pollFirst evicts in FIFO
        // order.
        Collections.sort(fifoQueue, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });
        while (currentSize >= ceilingSize) {
            File deleteFile = fifoQueue.pollFirst();
            if (deleteFile == null) {
                // Queue exhausted while still over the limit, which happens when deletes fail;
                // returns without the final log.
                return;
            }
            long fileSize = deleteFile.length();
            // 删除文件上报埋点
            if (deleteFile.delete()) {
                currentSize -= fileSize;
                LogUtil.d(TAG, "[cleanFilesBySpace]: delete: " + deleteFile.getName());
                BeaconReporter.reportFileClean(deleteFile, true,"1");
            }
        }
        LogUtil.d(TAG, "[cleanFilesBySpace]: trim to " + currentSize / 1024 / 1024 + " MB");
    }

    public void handleStrCommand(String command){
        LogUtil.d(TAG, "[handleStrCommand]: bgPreDownload cloudctrl : "+
                CloudCtrl.isBgPreDownloadOpen() + " , hotfix cloudctrl: " + CloudCtrl.isHotfixOpen());
        // Nothing runs unless at least one of the pre-download or hotfix cloud switches is on.
        if(!CloudCtrl.isBgPreDownloadOpen() && !CloudCtrl.isHotfixOpen()){
            LogUtil.d(TAG,"[handleStrCommand]: bgPreDownload and hotfix cloudctrl did not open.");
            return;
        }

        // Also guards the switch below, which would throw on a null string.
        if(StringUtil.isEmpty(command)){
            return;
        }

        // start, stop and destroy are honoured only when whoCtrl is "game"; startHotfix bypasses
        // this check.
        if((BgPreDownloadHelper.CMD_START_DOWNLOAD.equals(command) ||
                BgPreDownloadHelper.CMD_STOP_DOWNLOAD.equals(command) ||
                BgPreDownloadHelper.CMD_DESTROY_DOWNLOAD.equals(command)) &&
                !"game".equals(mCloudConfig.getWhoCtrl())){
            LogUtil.d(TAG, "BgPreDownloadHelper isGameCtrlDownload game ctrl is not open, ple check!");
            return;
        }

        switch (command) {
            case BgPreDownloadHelper.CMD_START_DOWNLOAD:
                LogUtil.d(TAG, "Start bgPreDownload by string command.");
                BgPreDownloadProxy.getInstance().start();
                break;
            case BgPreDownloadHelper.CMD_STOP_DOWNLOAD:
                LogUtil.d(TAG, "Stop bgPreDownload by string command.");
                BgPreDownloadProxy.getInstance().stop();
                break;
            case BgPreDownloadHelper.CMD_DESTROY_DOWNLOAD:
                LogUtil.d(TAG, "destroy bgPreDownload by string command.");
                BgPreDownloadProxy.getInstance().destroy();
                break;
            case BgPreDownloadHelper.CMD_START_HOTFIX_DOWNLOAD:
                LogUtil.d(TAG, "Start bgHotfix by string command.");
                BgPreDownloadProxy.getInstance().startHotfix(CloudConfigRequest.getDomain() + HOTFIX_ROUTE);
                break;
            default:
                // Any other string is treated as a JSON report payload.
                tryReportUpdate(command);
        }
    }

    public void updateBgPreDownloadNewTask() {
        if(!CloudCtrl.isBgPreDownloadOpen()){
            LogUtil.d(TAG, "[updateBgPreDownloadNewTask]: bgPreDownload cloud ctrl did not open.");
            return;
        }
        long currentTime = System.currentTimeMillis() / 1000;
        // 3 * 60 * 60 is 10,800 seconds, so refreshes closer together than three hours are
        // dropped.
        if (currentTime - sLastBgPreDownloadUpdateTime < 3 * 60 * 60) {
            return;
        }

        // The timestamp is updated before the "none" check, so even a skipped refresh restarts the
        // three-hour window.
        sLastBgPreDownloadUpdateTime = System.currentTimeMillis() / 1000;
        if("none".equals(mCloudConfig.getWhoCtrl())){
            LogUtil.d(TAG, "initAndCheck whoCtrl is none: ");
            return;
        }
        BgPreDownloadProxy.getInstance().updateBgPreDownloadNewTask();
    }

    public void stopChildProcess() {
        // The close request goes out as an app-wide broadcast, and only when a child process named
        // "predownload" exists.
        if (AppUtil.hasChildProcess("predownload")) {
            LogUtil.d(TAG, "[stopChildProcess]: stop :predownload");
            Intent closeIntent = new Intent();
            closeIntent.setAction(ACTION_CLOSE_PRE_DOWNLOAD);
            AppUtil.getAppContext().sendBroadcast(closeIntent);
        }
    }

    public String getBgPreDownload(){
        return BgPreDownloadProxy.getInstance().getBgPreDownload();
    }

    public String getBgPreDownloadFromCache(){
        return BgPreDownloadProxy.getInstance().getBgPreDownloadFromCache();
    }

    private void addForegroundCallbackListener() {
        LogUtil.d(TAG, "[addForegroundCallbackListener]");
        // Registration is posted 100 ms later on the main looper rather than done inline.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForegroundCallbacks.get(AppUtil.getAppContext()).addListener(BgPreDownloadHelper.this);
            }
        }, 100);
    }

    private void removeForegroundCallbackListener() {
        LogUtil.d(TAG, "[removeForegroundCallbackListener]");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForegroundCallbacks.get(AppUtil.getAppContext()).removeListener(BgPreDownloadHelper.this);
            }
        }, 100);
    }

    @Override
    public void onBecameForeground() {
        LogUtil.d(TAG, "onBecameForeground");
        // Once every task is finished the listener unregisters itself; downloads are stopped on
        // each foreground transition either way.
        if (BgPreDownloadProxy.getInstance().isTasksAllFinish()) {
            LogUtil.d(TAG, "onBecameForeground BgPreDownloadService do not have download tasks, ctrl by sdk: ");
            removeForegroundCallbackListener();
        }
        BgPreDownloadProxy.getInstance().stop();
    }

    @Override
    public void onBecameBackground() {
        LogUtil.d(TAG, "onBecameBackground");
        if (BgPreDownloadProxy.getInstance().isTasksAllFinish()) {
            LogUtil.d(TAG, "onBecameBackground BgPreDownloadService do not have download tasks, ctrl by sdk: ");
            removeForegroundCallbackListener();
            return;
        }
        // Battery, Wi-Fi and scene must all pass before a background start is scheduled.
        if (!checkCondition()) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BgPreDownloadProxy.getInstance().start();
            }
        }, DELAY_START_TASK);
    }

    private boolean checkCondition() {
        // Battery level is a percentage, compared against the configured minimum.
        if (getBatteryLevel() < mCloudConfig.getMinBattery()) {
            LogUtil.d(TAG, "checkCondition false ,battery is not enough, limit: " +
                    mCloudConfig.getMinBattery());
            return false;
        }
        if (mCloudConfig.isNeedWifi() && !DeviceUtil.isWifiConnect()) {
            LogUtil.d(TAG, "checkCondition false, need fail");
            return false;
        }
        if (!isPreDownloadScene()) {
            LogUtil.d(TAG, "checkCondition false, not in preDownload scene");
            return false;
        }
        return true;
    }

    private int getBatteryLevel() {
        // From API 21 the capacity percentage is read directly; older versions derive it from the
        // sticky battery-changed intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) AppUtil.getAppContext().getSystemService(Context.BATTERY_SERVICE);
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent batteryIntent = new ContextWrapper(AppUtil.getAppContext()).
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scales the raw level to a percentage, e.g. level 90 on scale 200 gives 45.
            return level * 100 / scale;
        }
    }

    /**
     * Copies each top-level JSON key into a map as a string and reports the map only if some value
     * equals "reportUpdate", e.g. {"type":"reportUpdate","ver":"2"}. Parse failures, including
     * non-JSON commands, are logged and ignored.
     */
    public void tryReportUpdate(String str) {
        try {
            HashMap<String,String> map = new HashMap<>();
            JSONObject json = new JSONObject(str);
            Iterator<String> iterator = json.keys();
            String key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                String value = json.getString(key);
                map.put(key, value);
            }
            if(map.containsValue("reportUpdate")){
                BeaconReporter.reportUpdate(map);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parse BgPreDownLoad value error!");
        }
    }

    public static final String CMD_START_DOWNLOAD = "start";
    public static final String CMD_STOP_DOWNLOAD = "stop";
    public static final String CMD_DESTROY_DOWNLOAD = "destroy";
    public static final String CMD_START_HOTFIX_DOWNLOAD = "startHotfix";
    public static final String ACTION_CLOSE_PRE_DOWNLOAD = "intent.ACTION_CLOSE_PRE_DOWNLOAD";
}
