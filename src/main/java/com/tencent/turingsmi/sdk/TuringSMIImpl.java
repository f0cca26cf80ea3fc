/*
 * Drives gesture-sampling sessions and uploads their samples over a SharkClient created in init.
 * start checks a daily quota kept in the module key-value store. It then starts the master engine
 * with a listener that counts samples per session and per day, stops early at either limit, and
 * either handles or uploads each sample depending on the caller's IDataCallBack. Uploads that
 * carry data are sent at once; otherwise stored samples or pending crash reports are sent. All
 * uploads run on the module task executor and report exceptions to the module exception handler.
 */
package com.tencent.turingsmi.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.turing.FileUtils;
import com.tencent.turing.KeyValueStore;
import com.tencent.turing.MasterData;
import com.tencent.turing.MasterDataListener;
import com.tencent.turing.ReportBatch;
import com.tencent.turing.ReportEncoder;
import com.tencent.turing.ResponseBase;
import com.tencent.turing.SharkClient;
import com.tencent.turing.SharkResponse;
import com.tencent.turing.SafeTask;
import com.tencent.turing.GestureCodes;
import com.tencent.turing.TuringModule;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TuringSMIImpl extends TuringModule implements ITuringSMI {
    private static final String TAG = "";
    /**
     * Created in init. Every loader checks it for null and skips the request if init has not run
     * yet.
     */
    private SharkClient mClient;
    /**
     * Number of samples delivered in the current session. It is reset to 0 just before the engine
     * starts and compared with the per-time limit in each callback.
     */
    private int mCurtSamplesCountPerTime;

    public TuringSMIImpl(Context context, TuringSMIJob job) {
        super(context, job);
    }

    @Override
    public boolean isRunning() {
        return this.getMasterManager().isRunning();
    }

    @Override
    public boolean canStart() {
        return !this.isRunning();
    }

    @Override
    public boolean start(final StartConfig.Builder builder, final IDataCallBack callBack) {
        // When the daily quota is used up, returns true without starting the engine or resetting
        // the session counter.
        if(this.isOverMaxSamplesCountDaily()) {
            return true;
        } else {
            MasterDataListener masterDataCallBack = new MasterDataListener() {
                @Override
                public void onMasterDataCallBack(int retCode, MasterData data) {
                    boolean isStop = false;
                    // Counts every callback, failures included. For example, with a per-time limit
                    // of 3, the third callback stops the engine.
                    ++TuringSMIImpl.this.mCurtSamplesCountPerTime;
                    if(TuringSMIImpl.this.mCurtSamplesCountPerTime >= TuringSMIImpl.this.getModuleContext().getInitConfig().getTSConfig().getMaxSamplesLimitPerTime()) {
                        TuringSMIImpl.this.stopNow();
                        isStop = true;
                    }

                    // Without a caller callback, successful data goes to handleDataCallBack and
                    // nothing counts toward the daily total.
                    if(callBack == null) {
                        if(retCode == 0) {
                            TuringSMIImpl.this.handleDataCallBack(data, builder);
                        }

                    } else {
                        boolean canUpload = false;
                        // canUpload needs both retCode 0 and non-null data. The caller's boolean
                        // answer then decides what, if anything, is uploaded.
                        if(retCode == 0 && data != null) {
                            canUpload = true;
                        }

                        Log.i("TuringSMI", "[method: start-->masterDataCallBack ] " + canUpload + ", retCode : " + retCode);
                        boolean uploadResult = callBack.onDataCallBack(canUpload);
                        if(canUpload) {
                            // The daily count grows only for usable samples. For example, stored 4
                            // with limit 5 gives 5, which stops the engine unless the per-time
                            // limit already did, so stopNow is not called twice.
                            int count = TuringSMIImpl.this.getSampleCountDaily() + 1;
                            TuringSMIImpl.this.countSamplesDaily(count);
                            if(!isStop && count >= TuringSMIImpl.this.getModuleContext().getInitConfig().getTSConfig().getMaxSamplesLimitDaily()) {
                                TuringSMIImpl.this.stopNow();
                            }
                        }

                        // For an unusable sample that the caller still wants uploaded, only
                        // pending crash reports are sent, through the client's send.
                        if(!canUpload) {
                            if(uploadResult) {
                                TuringSMIImpl.this.uploadLocalBugly(builder.getGestureType(), new ISharkLoader() {
                                    @Override
                                    public void request(int cmd, int transportId, ResponseBase request, ResponseBase reply, ISharksCallBack callBack) {
                                        if(TuringSMIImpl.this.mClient != null) {
                                            TuringSMIImpl.this.mClient.send(cmd, transportId, request, reply, callBack);
                                        }

                                    }

                                    @Override
                                    public void onUploadResult(UploadResult uploadResult) {
                                    }
                                });
                            }
                        } else if(!uploadResult) {
                            // A usable sample that the caller declined to upload is handled
                            // locally instead.
                            if(retCode == 0) {
                                TuringSMIImpl.this.handleDataCallBack(data, builder);
                            }
                        } else {
                            // The sample is uploaded at once with caching on, so a failed send
                            // stores it as a training sample. This loader calls request rather
                            // than send and forwards the result to the caller's onUploadResult.
                            UploadConfig.Builder uploadbuilder = UploadConfig.build().setUniqueId(builder.getUniqueId()).setScenes(builder.getScenes()).setDataUsageType(builder.getDataUsageType()).setGestureType(builder.getGestureType()).setDataReq(data).setIsCache(true);
                            TuringSMIImpl.this.upload(uploadbuilder, new ISharkLoader() {
                                @Override
                                public void request(int cmd, int transportId, ResponseBase request, ResponseBase reply, ISharksCallBack callBack) {
                                    if(TuringSMIImpl.this.mClient != null) {
                                        TuringSMIImpl.this.mClient.request(cmd, transportId, request, reply, callBack);
                                    }

                                }

                                @Override
                                public void onUploadResult(UploadResult uploadResult) {
                                    callBack.onUploadResult(uploadResult);
                                }
                            });
                        }

                    }
                }
            };
            // Reset before starting so that callbacks of this session count from zero.
            this.mCurtSamplesCountPerTime = 0;
            return this.startMasterEngine(builder, masterDataCallBack);
        }
    }

    @Override
    public boolean stop(StopConfig.Builder builder) {
        // Any Throwable from the manager is reported under "stop", and false is returned.
        boolean ret = false;

        try {
            ret = this.getMasterManager().stop(builder);
        } catch (Throwable e) {
            if(this.getModuleContext() != null && this.getModuleContext().getExceptionHandler() != null) {
                this.getModuleContext().getExceptionHandler().handleCatchException(e, "stop");
            }
        }

        return ret;
    }

    @Override
    public boolean upload(UploadConfig.Builder builder) {
        // This loader ignores the upload result, and both upload paths return true once work is
        // queued, so callers only learn that the task was scheduled.
        return this.upload(builder, new ISharkLoader() {
            @Override
            public void request(int cmd, int transportId, ResponseBase request, ResponseBase reply, ISharksCallBack callBack) {
                if(TuringSMIImpl.this.mClient != null) {
                    TuringSMIImpl.this.mClient.send(cmd, transportId, request, reply, callBack);
                }

            }

            @Override
            public void onUploadResult(UploadResult uploadResult) {
            }
        });
    }

    private boolean uploadImmediately(final UploadConfig.Builder builder, final ISharkLoader sharkLoader) {
        this.getModuleContext().getTaskExecutor().execute(new SafeTask() {
            @Override
            public void doRun() {
                // Statistics and the first pending SDK crash report are written into the sample
                // before sending. Both are captured so that the completion callback deletes
                // exactly what went out.
                final Map statistics = TuringSMIImpl.this.getStatistics();
                TuringSMIImpl.this.buildStatisticsField((MasterData)builder.getDataReq(), statistics);
                List<ReportBatch> crashes = TuringSMIImpl.this.getReportCrash(ReportEncoder.TYPE_SDK, TuringSMIImpl.this.getSDKInfo());
                ReportBatch crash = null;
                if(crashes != null && !crashes.isEmpty()) {
                    crash = crashes.get(0);
                }

                TuringSMIImpl.this.buildCrashField((MasterData)builder.getDataReq(), crash);
                final ReportBatch sentCrash = crash;
                ISharksCallBack callBack = new ISharksCallBack() {
                    @Override
                    public void onFinish(int retCode, int replyCmd, int errorCode, int errorType, ResponseBase baseResponse) {
                        boolean uploadResult = false;
                        // Success needs retCode 0, a reply, error code 0 and a reply code equal to
                        // the long gesture code of this gesture type.
                        if(retCode == 0 && baseResponse != null && errorCode == 0 && replyCmd == GestureCodes.getLongGestureCode(builder.getGestureType())) {
                            uploadResult = true;
                        }

                        UploadResult result = TuringSMIImpl.this.buildUploadResult(uploadResult, errorCode, baseResponse, builder.getDataUsageType());
                        sharkLoader.onUploadResult(result);
                        TuringSMIImpl.this.handleUploadImmediately(uploadResult, builder, statistics, sentCrash);
                    }
                };
                // The gesture code is the command and the long gesture code the transport id; the
                // reply must carry the long code back to count as success.
                sharkLoader.request(GestureCodes.getGestureCode(builder.getGestureType()), GestureCodes.getLongGestureCode(builder.getGestureType()), builder.getDataReq(), new SharkResponse(), callBack);
            }

            @Override
            public void handleCatchException(Throwable e) {
                if(TuringSMIImpl.this.getModuleContext() != null && TuringSMIImpl.this.getModuleContext().getExceptionHandler() != null) {
                    TuringSMIImpl.this.getModuleContext().getExceptionHandler().handleCatchException(e, "upload_now");
                }

            }
        });
        return true;
    }

    /**
     * On failure with caching enabled, the sample is stored through storageTrainSample. Statistics
     * and the crash report are deleted after a success or a successful store; otherwise they are
     * kept for a later attempt.
     */
    protected void handleUploadImmediately(boolean result, UploadConfig.Builder builder, Map<File, String> statistics, ReportBatch crash) {
        boolean isCache = false;
        if(!result && builder.isIsCache()) {
            isCache = this.storageTrainSample(builder.getDataUsageType(), builder.getGestureType(), builder.getUniqueId(), builder.getScenes(), (MasterData)builder.getDataReq());
        }

        if(result || isCache) {
            this.deleteStatistics(statistics);
            this.deleteBuglyCrash(crash);
        }

    }

    private boolean uploadLocal(final UploadConfig.Builder builder, final ISharkLoader sharkLoader) {
        this.getModuleContext().getTaskExecutor().execute(new SafeTask() {
            @Override
            public void doRun() {
                // Stored samples for the configured scene are sent first. Crash reports are sent
                // only when that returns false.
                boolean result = TuringSMIImpl.this.uploadSamplesByScenes(sharkLoader, builder.getScenes());
                if(!result) {
                    TuringSMIImpl.this.uploadLocalBugly(builder.getGestureType(), sharkLoader);
                }

            }

            @Override
            public void handleCatchException(Throwable e) {
                if(TuringSMIImpl.this.getModuleContext() != null && TuringSMIImpl.this.getModuleContext().getExceptionHandler() != null) {
                    TuringSMIImpl.this.getModuleContext().getExceptionHandler().handleCatchException(e, "upload_local");
                }

            }
        });
        return true;
    }

    /**
     * Sends the first pending SDK crash report, with statistics, in a request built by
     * buildCrashReq. Nothing is sent when the loader is null, there are no crash reports, or the
     * request is null. Success here needs only error code 0 and a reply, not a matching reply
     * command.
     */
    protected void uploadLocalBugly(GestureType gestureType, final ISharkLoader sharkLoader) {
        if(sharkLoader != null) {
            List<ReportBatch> crashes = this.getReportCrash(ReportEncoder.TYPE_SDK, this.getSDKInfo());
            if(crashes != null && crashes.size() > 0) {
                final Map statistics = this.getStatistics();
                ReportBatch crash = null;
                if(crashes != null && !crashes.isEmpty()) {
                    crash = crashes.get(0);
                }

                MasterData reqMaster = this.buildCrashReq(crash, statistics);
                if(reqMaster != null) {
                    final ReportBatch sentCrash = crash;
                    ISharksCallBack callBack = new ISharksCallBack() {
                        @Override
                        public void onFinish(int retCode, int replyCmd, int errorCode, int errorType, ResponseBase baseResponse) {
                            if(errorCode == 0 && baseResponse != null) {
                                TuringSMIImpl.this.deleteStatistics(statistics);
                                TuringSMIImpl.this.deleteBuglyCrash(sentCrash);
                            }

                        }
                    };
                    sharkLoader.request(GestureCodes.getGestureCode(gestureType), GestureCodes.getLongGestureCode(gestureType), reqMaster, new SharkResponse(), callBack);
                }
            }

        }
    }

    @Override
    protected void uploadLocalSample(Object loader, MasterData reqMaster, final String filePath) {
        if(loader instanceof ISharkLoader) {
            ISharkLoader sharkLoader = (ISharkLoader)loader;
            if(reqMaster != null) {
                final GestureType gestureType = this.getAndDeleteGestureFeature(reqMaster);
                ISharksCallBack callBack = new ISharksCallBack() {
                    @Override
                    public void onFinish(int retCode, int replyCmd, int errorCode, int errorType, ResponseBase baseResponse) {
                        if(retCode == 0 && baseResponse != null && errorCode == 0 && replyCmd == GestureCodes.getLongGestureCode(gestureType)) {
                            FileUtils.deleteFile(filePath);
                        }

                    }
                };
                sharkLoader.request(GestureCodes.getGestureCode(gestureType), GestureCodes.getLongGestureCode(gestureType), reqMaster, new SharkResponse(), callBack);
            }

        }
    }

    @Override
    public void clearCache() {
        // Queued on the task executor, so this returns before the storage is actually cleared.
        this.getModuleContext().getTaskExecutor().execute(new SafeTask() {
            @Override
            public void doRun() {
                TuringSMIImpl.this.getModuleContext().getStorage().clearCache();
            }

            @Override
            public void handleCatchException(Throwable e) {
                if(TuringSMIImpl.this.getModuleContext() != null && TuringSMIImpl.this.getModuleContext().getExceptionHandler() != null) {
                    TuringSMIImpl.this.getModuleContext().getExceptionHandler().handleCatchException(e, "clear_cache");
                }

            }
        });
    }

    private boolean upload(UploadConfig.Builder builder, ISharkLoader loader) {
        // A request payload selects immediate upload. Without one, locally stored data is sent.
        return builder.getDataReq() != null?this.uploadImmediately(builder, loader):this.uploadLocal(builder, loader);
    }

    @Override
    protected void init() {
        // super.init runs first, then the client is created and set up for the release server.
        // Loaders skip their requests until this has run.
        super.init();
        this.mClient = new SharkClient();
        Log.i("TuringSMI", "[method: init ] server : " + 1);
        this.mClient.init(this.getModuleContext(), SharkClient.SERVER_RELEASE);
    }

    /**
     * Stores the count as decimal text. With no key-value store, the count is dropped.
     */
    private void countSamplesDaily(int count) {
        KeyValueStore keyValueStore = this.getModuleContext().getStorage().getKeyValueStore();
        if(keyValueStore != null) {
            keyValueStore.put("k_m_c_d", String.valueOf(count));
        }

    }

    /**
     * Returns 0 when the store is missing or the stored value is null or empty.
     */
    private int getSampleCountDaily() {
        KeyValueStore keyValueStore = this.getModuleContext().getStorage().getKeyValueStore();
        if(keyValueStore != null) {
            String countStr = keyValueStore.getValue("k_m_c_d");
            if(!TextUtils.isEmpty(countStr)) {
                return Integer.valueOf(countStr).intValue();
            }
        }

        return 0;
    }

    /**
     * The first call stores the current time as the period start, zeroes the count and returns
     * false. Later calls restart the period with count 0 once at least 86,400,000 ms separate the
     * two times in either direction (e.g. start 1,000,000 and now 87,400,000). Otherwise the
     * method returns true once the count reaches the daily limit.
     */
    private boolean isOverMaxSamplesCountDaily() {
        KeyValueStore keyValueStore = this.getModuleContext().getStorage().getKeyValueStore();
        if(keyValueStore != null) {
            String dateStr = keyValueStore.getValue("k_d_s");
            if(TextUtils.isEmpty(dateStr)) {
                keyValueStore.put("k_d_s", String.valueOf(System.currentTimeMillis()));
                this.countSamplesDaily(0);
            } else {
                long date = Long.valueOf(dateStr).longValue();
                long curtDate = System.currentTimeMillis();
                // A new counting period starts once a day has passed since the stored start time
                if(Math.abs(curtDate - date) >= 86400000L) {
                    keyValueStore.put("k_d_s", String.valueOf(curtDate));
                    this.countSamplesDaily(0);
                } else if(this.getSampleCountDaily() >= this.getModuleContext().getInitConfig().getTSConfig().getMaxSamplesLimitDaily()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stops the engine at once. Any Throwable is reported under "stop_Immediately", and false is
     * returned in that case.
     */
    private boolean stopNow() {
        boolean stop = false;

        try {
            stop = this.getMasterManager().stopImmediately();
        } catch (Throwable e) {
            if(this.getModuleContext() != null && this.getModuleContext().getExceptionHandler() != null) {
                this.getModuleContext().getExceptionHandler().handleCatchException(e, "stop_Immediately");
            }
        }

        return stop;
    }
}
