/*
 * A bound Android service lets other apps drive a background pre-download through the
 * IBgPreDownloadServer binder and reports progress back to them as method-name/JSON-string events.
 * On creation it fetches cloud config off the main thread and, only if that config carries a
 * switch, picks a download core and registers itself as the job-status listener of
 * BgPreDownloadManager. Binder calls change the shared manager or set the flags mIsNotifyTaskInfo
 * and mIsPauseFromOuter. Status callbacks later read and clear those flags when they turn job
 * states into events. Every event goes to all callbacks in mClients, keyed by the caller's uid,
 * and some end events are held back 20 seconds on the main handler.
 */
package com.belmeno.mgpa.bgdownload.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.mgpa.bgdownload.Keep;
import com.belmeno.mgpa.bgdownload.PreDownloadConfig;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.crash.CrashInsightHelper;
import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.report.PreDownloadReporter;
import com.belmeno.mgpa.bgdownload.strategy.DownloadCoreFactory;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AIDL service.
 */
@Keep
public class PreDownloadService extends Service implements IPreDownloadJobListener {
    private static final String TAG = "TGPA-PreDownloadService";
    /**
     * Delay in milliseconds (20 * 1000 = 20 seconds) used for the held-back end events in
     * processJobEndStatus.
     */
    public static final long TIME_DELAY_COMPLETE = 20 * 1000;
    private PreDownloadBinder mImpl;
    /**
     * Registered client callbacks keyed by Binder calling uid, so each uid keeps at most one
     * callback and a second registration replaces the first; it is created in onCreate and cleared
     * in onDestroy.
     */
    private ConcurrentHashMap<Integer, IPreDownloadCallback> mClients;
    /**
     * Set when a client asked for file info before it was ready; the next INFO_FETCH_END,
     * FOLLOW_END or DOWNLOAD_ERROR/FETCH_TASKS_FAIL end consumes it, resets it and sends one
     * onFileInfo event.
     */
    private boolean mIsNotifyTaskInfo;
    /**
     * Marks that the next DOWNLOAD_PAUSE came from pausePreDownload, so the pause event reports
     * state "1" instead of "2"; it is reset when read.
     */
    private boolean mIsPauseFromOuter;
    /**
     * Package name of the most recent binding caller, or "" when the lookup returned nothing;
     * static and volatile so currentBindPkg can read it from any thread.
     */
    private static volatile String sCurrentBindPkg = "";
    /**
     * Starts from CloudConfig.load() at class load and is replaced by the fetched config in
     * initCloudConfig, so isOpen may answer from the loaded value until the fetch finishes.
     */
    private static volatile CloudConfig sCloudConfig = CloudConfig.load();
    /**
     * Counts onBind minus onUnbind calls; the service stops itself when the count falls back to
     * zero.
     */
    private final AtomicInteger mBindNum = new AtomicInteger(0);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives the close broadcast registered in registerMainProcessReceiver and stops the manager
     * only if a binder has already been handed out.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "[onReceive]: prepare to exit.");
            if (mImpl != null) {
                BgPreDownloadManager.getInstance().stop();
                // The onUnbind event is sent one second after stop, not right away, so clients
                // hear of the shutdown after the stop call has been issued.
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyPreDownloadCallback("onUnbind", "");
                    }
                }, 1000);
            }
        }
    };

    /**
     * The client map is created before anything that can notify clients, and the receiver is
     * registered before the asynchronous cloud-config fetch that may later wire the manager to
     * this listener.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mClients = new ConcurrentHashMap<>();
        AppUtil.init(this);
        registerMainProcessReceiver();
        DownloadEnv.init();
        CrashInsightHelper.init(getApplication(), false);
        initCloudConfig();
    }

    /**
     * Creates the single binder lazily and returns the same instance to every binding; the
     * caller's package name is recorded from Binder.getCallingUid, and a start report is queued on
     * TaskExecutor; any failure there is only printed and the binder is still returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mBindNum.incrementAndGet();
        LogUtil.d(TAG, "[onBind]: bind service num update to " + mBindNum.get());
        if (mImpl == null) {
            mImpl = new PreDownloadBinder();
        }
        try {
            String pkgName = getPackageManager().getNameForUid(Binder.getCallingUid());
            sCurrentBindPkg = StringUtil.isEmpty(pkgName) ? "" : pkgName;
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    //上报start
                    PreDownloadReporter.reportStart();
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return mImpl;
    }

    /**
     * Only the unbind that brings the counter to exactly 0 calls stopSelf; for example, two binds
     * then one unbind leave 1 and the service keeps running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mBindNum.decrementAndGet() == 0) {
            LogUtil.d(TAG, "[onUnbind]: no one bind service, stop self.");
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Reports downloaded size, then unregisters the listener and receiver and tells the manager to
     * clean up; one second later, only when not running in the main process, the whole process
     * exits with System.exit(0).
     */
    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "[onDestroy]: PreDownloadService is destroy.");
        PreDownloadReporter.reportSpeed(BgPreDownloadManager.getInstance().getDownloadedSize());
        super.onDestroy();
        mClients.clear();
        BgPreDownloadManager.getInstance().unregisterDownloadStatusListener(PreDownloadService.this);
        if (getApplicationContext() != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
        }
        BgPreDownloadManager.getInstance().onDestroy(PreDownloadService.this);
        // 延迟一秒后，非主进程则退出
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.isMainProcess()) {
                    System.exit(0);
                }
            }
        }, 1000);
    }

    /**
     * get current bind pkg.
     */
    public static String currentBindPkg() {
        return sCurrentBindPkg;
    }

    /**
     * Registered on the application context with the action "intent.ACTION_CLOSE_PRE_DOWNLOAD"; if
     * that context is null no receiver is registered.
     */
    private void registerMainProcessReceiver() {
        if (getApplicationContext() == null) {
            return;
        }
        getApplicationContext().registerReceiver(mReceiver, new IntentFilter("intent.ACTION_CLOSE_PRE_DOWNLOAD"));
    }

    /**
     * init from cloud.
     */
    private void initCloudConfig() {
        // Runs on TaskExecutor after a 50 ms sleep; an interrupt only prints the trace and the
        // fetch still happens, then the Reporter is initialised once with the server URL and the
        // config's report key.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sCloudConfig = new PreDownloadModel().fetchCloudConfigSync();
                if (sCloudConfig.getConfigSwitch() != null) {
                    // choose downloader.
                    chooseDownloader(sCloudConfig.getConfigSwitch().getDownloaderLibTypes());
                }
                if (!Reporter.hadInit()) {
                    Reporter.init(DownloadEnv.getServerUrl() + "/stat/log_report",
                            sCloudConfig.getReportKey(),
                            false,
                            "com.tencent.tdm.TDataMaster");
                }
            }
        });
    }

    /**
     * choose downloader.
     */
    private void chooseDownloader(List<DownloaderLibType> libs) {
        // The order matters: the core must be set before onCreate, and registering this service as
        // listener last means status callbacks only start once the manager is fully set up.
        BgPreDownloadManager.getInstance().setDownloadCore(DownloadCoreFactory.create(libs));
        BgPreDownloadManager.getInstance().onCreate(this);
        BgPreDownloadManager.getInstance().registerDownloadStatusListener(this);
    }

    /**
     * the switch is open or not.
     */
    public static boolean isOpen() {
        // False when the current cloud config has no switch, so a config whose switch is missing
        // counts as closed.
        return sCloudConfig.getConfigSwitch() != null && sCloudConfig.getConfigSwitch().isEnabled();
    }

    /**
     * Called by BgPreDownloadManager; null arguments are ignored, and any exception from building
     * or sending events is caught and reported so a failing callback never escapes to the manager.
     */
    @Override
    public void onPreDownloadJobStatusChange(final PreDownloadJobStatus statusType, final PreDownloadJobInfo job) {
        if (statusType == null || job == null) {
            return;
        }
        LogUtil.d(TAG, "[onPreDownloadJobStatusChange]: " + statusType + " " + job.endReason);
        try {
            switch (statusType) {
                // 任务开始状态
                case DOWNLOAD_START:
                    processJobStartStatus(job);
                    break;
                // 任务结束状态
                case FOLLOW_END:
                    /*
                     * 任务结束，无论是否完成，都需要及时通知其他进程文件目录和任务详情
                     * */
                    if (mIsNotifyTaskInfo) {
                        mIsNotifyTaskInfo = false;
                        notifyPreDownloadCallback("onFileInfo",
                                job.jobSummary);
                    }
                    /*
                     * 处理结束状态，部分状态延迟通知
                     * */
                    processJobEndStatus(job);
                    break;
                // 下载pause，存在主动暂停和被动暂停
                case DOWNLOAD_PAUSE:
                    processJobPauseStatus();
                    break;
                // 获取任务详情的结束，需要上报信息
                case INFO_FETCH_END:
                    if (mIsNotifyTaskInfo) {
                        mIsNotifyTaskInfo = false;
                        notifyPreDownloadCallback("onFileInfo",
                                job.jobSummary);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashInsightHelper.reportException(e);
        }
    }

    /**
     * 下载pause状态处理
     */
    private void processJobPauseStatus() throws JSONException {
        // For example, pausePreDownload sets mIsPauseFromOuter, so the next pause sends
        // {"state":"1"} and clears the flag; a pause caused any other way, including the close
        // broadcast, sends {"state":"2"}.
        JSONObject state = new JSONObject();
        if (mIsPauseFromOuter) {
            mIsPauseFromOuter = false;
            state.put("state", "1");
        } else {
            state.put("state", "2");
        }
        notifyPreDownloadCallback("onPause", state.toString());
    }

    /**
     * 下载开始状态处理
     */
    private void processJobStartStatus(PreDownloadJobInfo job) {
        notifyPreDownloadCallback("onStart",
                job.jobSummary);
    }

    /**
     * 下载结束状态处理
     */
    private void processJobEndStatus(PreDownloadJobInfo job) throws JSONException {
        // Maps the job's endReason to an event: onComplete with state "1" or "2", or onFail with
        // an errorCode string; reasons not listed leave the method name empty, and
        // notifyPreDownloadCallback then drops the event.
        JSONObject endResult = new JSONObject();
        String callbackMethod = "";
        //需要延迟结束的状态
        long delayTime = 0;
        // DELAY_RETRY also sends the job's retryDelaySeconds as delaySeconds next to errorCode
        // "3".
        switch (job.endReason) {
            case DELAY_RETRY:
                endResult.put("errorCode", "3");
                endResult.put("delaySeconds", job.retryDelaySeconds);
                callbackMethod = "onFail";
                break;
            case DOWNLOAD_COMPLETE:
                endResult.put("state", "1");
                callbackMethod = "onComplete";
                delayTime = TIME_DELAY_COMPLETE;
                break;
            case NO_ALLOW:
                endResult.put("errorCode", "5");
                callbackMethod = "onFail";
                break;
            case FETCH_TASKS_FAIL:
            // These failures also flush a pending file-info request first, so the client gets
            // onFileInfo before the onFail event.
            case DOWNLOAD_ERROR:
                callbackMethod = "onFail";
                endResult.put("errorCode", "6");
                if (mIsNotifyTaskInfo) {
                    mIsNotifyTaskInfo = false;
                    notifyPreDownloadCallback("onFileInfo",
                            job.jobSummary);
                }
                break;
            case APK_TOO_OLD:
                //apk版本过旧，延时上报
                endResult.put("errorCode", "7");
                callbackMethod = "onFail";
                delayTime = TIME_DELAY_COMPLETE;
                break;
            case NO_TASKS:
                callbackMethod = "onComplete";
                endResult.put("state", "2");
                break;
            case NO_SPACE:
                endResult.put("errorCode", "2");
                callbackMethod = "onFail";
                break;
            case INCORRECT_NETWORK:
                endResult.put("errorCode", "4");
                callbackMethod = "onFail";
                delayTime = TIME_DELAY_COMPLETE;
                break;
            default:
                break;
        }
        //是否需要延迟上报
        if (delayTime > 0) {
            final String delayedName = callbackMethod;
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyPreDownloadCallback(delayedName, endResult.toString());
                }
            }, TIME_DELAY_COMPLETE);
            tryStayAlive();
        } else {
            notifyPreDownloadCallback(callbackMethod, endResult.toString());
        }
    }

    /**
     * 活保，防止进程退出
     */
    private void tryStayAlive() {
        // Only for three specific manufacturer names (compared in lower case) does this schedule
        // repeated SDK download requests on the main handler; other devices do nothing here.
        String productBrand = DeviceUtil.getProductManufacture().toLowerCase();
        if ("oppo".equals(productBrand) || "realme".equals(productBrand) || "oneplus".equals(productBrand)) {
            Runnable runnable = new Runnable() {
                private int mRetryCount = 1;
                private PreDownloadModel preDownloadModel = new PreDownloadModel();

                @Override
                public void run() {
                    preDownloadModel.requestSdkDownload(TaskExecutor.getInstance(), new PreDownloadModel.ResultCallback<PreDownloadJob>() {

                        @Override
                        public void onSuccess(PreDownloadJob job) {
                        }

                        @Override
                        public void onError(int code) {
                        }
                    });

                    // Traced from mRetryCount = 1: runs at 5, 10, 15 and 20 seconds repost while
                    // the count is 1, 2 or 3, and the fourth run sees 4 and stops, so four
                    // requests are made in all; their results are ignored.
                    if (mRetryCount <= 3) {
                        mMainHandler.postDelayed(this, 5000);
                    }
                    mRetryCount += 1;
                }
            };
            mMainHandler.postDelayed(runnable, 5000);
        }
    }

    @Override
    public void onPreDownloadFileStatusChange(final PreDownloadPkg.DownloadStatus statusType,
            final PreDownloadJobInfo.PreDownloadPkgInfo pkgInfo) {
        // do nothing.
    }

    /**
     * Implementation of IBgPreDownloadServer.
     */
    class PreDownloadBinder extends IBgPreDownloadServer.Stub {
        @Override
        public int getVersion() {
            return 1;
        }

        /**
         * A null config or a failed manager init sends onFail with errorCode "1" only to a
         * callback registered by the calling uid; otherwise startFollow runs on TaskExecutor, so
         * this binder call returns before the download begins.
         */
        @Override
        public void startPreDownload(final String config) {
            try {
                LogUtil.d(TAG, "[startPreDownload] " + config);
                PreDownloadConfig preDownloadConfig = parseConfig(config);
                if (preDownloadConfig == null || !BgPreDownloadManager.getInstance().init(preDownloadConfig)) {
                    LogUtil.d(TAG, "[startPreDownload]: parse start download config fail!");
                    startFail(mClients.get(Binder.getCallingUid()), "1");
                    return;
                }
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        BgPreDownloadManager.getInstance().startFollow();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                CrashInsightHelper.reportException(e);
            }
        }

        /**
         * parse config info.
         */
        public PreDownloadConfig parseConfig(String config) {
            // Returns null only if parsing throws; a null or empty string still yields a config
            // with mobile download off, speed 0, empty token and auto-resume off, and in that case
            // the server speed limit is not merged in.
            PreDownloadConfig preDownloadConfig = null;
            try {
                long limitedSpeed = 0;
                boolean canDownloadInMobile = false;
                boolean autoResumeByWiFi = false;
                String token = "";
                if (!StringUtil.isEmpty(config)) {
                    JSONObject jsonObject = new JSONObject(config);
                    canDownloadInMobile = jsonObject.optBoolean("canDownloadMobile");
                    limitedSpeed = jsonObject.optInt("limitedSpeed", 0);
                    /*
                     * 限速大于0且小于100时，按100处理
                     */
                    if (limitedSpeed > 0 && limitedSpeed < 100) {
                        limitedSpeed = 100;
                    }
                    /*
                     * 控制端传递进来的限速，和后台限速走兼容方案，如果都非0，则取小的；其中一个为0，则以不为0或者大的为准。
                     */
                    if (BgPreDownloadManager.mConfig.getLimitedSpeed() != 0 && limitedSpeed != 0) {
                        limitedSpeed = Math.min(BgPreDownloadManager.mConfig.getLimitedSpeed(), limitedSpeed);
                    } else {
                        limitedSpeed = Math.max(BgPreDownloadManager.mConfig.getLimitedSpeed(), limitedSpeed);
                    }
                    token = jsonObject.optString("token", "");
                    autoResumeByWiFi = jsonObject.optBoolean("isAutoResumeByWiFi", false);
                }
                // The control role is always ROM for configs built here, and the download
                // directory always comes from DownloadEnv, never from the client.
                preDownloadConfig = new PreDownloadConfig(canDownloadInMobile, DownloadEnv.getDownloadDir(), limitedSpeed, token,
                        CtrlRole.ROM, autoResumeByWiFi);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return preDownloadConfig;
        }

        /**
         * The flag is set on the executor thread just before stop, so the DOWNLOAD_PAUSE that stop
         * produces can read it; an executor rejection is only reported.
         */
        @Override
        public void pausePreDownload() {
            LogUtil.d(TAG, "[pausePreDownload]");
            try {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mIsPauseFromOuter = true;
                        BgPreDownloadManager.getInstance().stop();
                    }
                });
            } catch (Exception e) {
                CrashInsightHelper.reportException(e);
            }
        }

        @Override
        public void getPreDownloadFilesInfo() {
            LogUtil.d(TAG, "[getPreDownloadFilesInfo]");
            try {
                // Relies on PreDownloadJobStatus order: any status at or past INFO_FETCH_END has a
                // usable jobSummary, which is sent at once to all clients; earlier states set the
                // flag and ask the manager to update the task, and the later status callback
                // delivers the summary.
                if (BgPreDownloadManager.getInstance().getTasks().status.ordinal() >= PreDownloadJobStatus.INFO_FETCH_END.ordinal()) {
                    notifyPreDownloadCallback("onFileInfo", BgPreDownloadManager.getInstance().getTasks().jobSummary);
                } else {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            mIsNotifyTaskInfo = true;
                            BgPreDownloadManager.getInstance().updateTask();
                        }
                    });
                }
            } catch (Exception e) {
                CrashInsightHelper.reportException(e);
            }
        }

        /**
         * A null callback is ignored; a repeat registration from the same uid replaces the earlier
         * callback.
         */
        @Override
        public void registerPreDownloadEventCallback(IPreDownloadCallback callback) {
            if (callback != null) {
                try {
                    LogUtil.d(TAG, "[registerPreDownloadEventCallback]: register IPreDownloadCallback from uid: " + Binder.getCallingUid());
                    mClients.put(Binder.getCallingUid(), callback);
                } catch (Exception e) {
                    CrashInsightHelper.reportException(e);
                }
            }
        }

        /**
         * Removes whatever callback the calling uid registered; a uid with none is a no-op.
         */
        @Override
        public void unregisterPreDownloadEventCallback() {
            LogUtil.d(TAG, "[unregisterPreDownloadEventCallback]: unregister IPreDownloadCallback from uid: " + Binder.getCallingUid());
            mClients.remove(Binder.getCallingUid());
        }

        @Override
        public void deletePreDownloadFiles(final String[] files) {
            LogUtil.d(TAG, "[deletePreDownloadFiles]: " + Arrays.toString(files));
            try {
                //这里角色需要更新
                if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                    BgPreDownloadManager.mConfig.setCtrlRole(CtrlRole.ROM);
                }
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        BgPreDownloadManager.getInstance().cleanPreDownloadFile(files);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                CrashInsightHelper.reportException(e);
            }
        }
    }

    /**
     * 开启下载失败
     */
    private void startFail(final IPreDownloadCallback callback, String errorCode) {
        // Sends to the one given callback only, unlike notifyPreDownloadCallback; an empty error
        // code or a null callback sends nothing.
        if (!StringUtil.isEmpty(errorCode)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("errorCode", errorCode);
                String info = jsonObject.toString();
                if (callback != null) {
                    callback.onEvent("onFail", info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 进行通知对应调用方的回调
     */
    private void notifyPreDownloadCallback(final String method,
                                           final String info) {
        // Broadcasts one event to every registered client; an empty method name is dropped after
        // logging.
        LogUtil.d(TAG, "[notifyPreDownloadCallback]: key: " + method + " value: " + info);
        if (StringUtil.isEmpty(method)) {
            return;
        }
        // Each key is fetched again and null-checked because unregister can remove it during the
        // loop, and each client's call is in its own try, so one failing client does not stop the
        // others from being notified.
        for (int key : mClients.keySet()) {
            try {
                IPreDownloadCallback callback = mClients.get(key);
                if (callback != null) {
                    callback.onEvent(method, info);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "notify client error.");
            }
        }
    }
}
