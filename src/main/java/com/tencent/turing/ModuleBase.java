/*
 * Base of an SDK module. It owns an engine thread, where samples are assembled from posted
 * messages, and helpers that store samples, read them back by scenes and build statistics and
 * crash requests. attach must run before anything else, because init creates the engine Handler
 * that postMessage uses. Sample state (sample, endsOnRelease, openTracks) is touched only by
 * handleEngineMessage on that thread, so it needs no locking, and other threads reach it only
 * through postMessage. Stored samples are written on the context's single task thread and keyed by
 * scenes, so uploadSamplesByScenes can find them.
 */
package com.tencent.turing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.UploadResult;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a module offers its SDK: the master engine, the module's context and stores, samples,
 * statistics and crash reports for upload.
 * <p>
 * A sample is put together on the module's engine thread from what the touch handlers report: it
 * opens when a single gesture starts (notifyTouchStart) or a multi-gesture window opens
 * (startTracking), collects the TouchEvents and data lists sent meanwhile, and ends when the
 * single gesture's pointers are all up or at stopTracking. It then goes to dispatchMasterData.
 */
public abstract class ModuleBase implements ModuleConfig, EngineCallback, DataCallback, ErrorCallback {
    /**
     * Engine message codes; in MSG_START, arg1 is 1 when a single gesture opens the sample and 0
     * when a multi-gesture window opens it.
     */
    static final int MSG_START = 1;
    static final int MSG_STOP = 2;
    static final int MSG_DATA = 3;
    static final int MSG_DROP = 4;
    private static final String GESTURE_FEATURE = "gestureType";
    private static final int SDK_VERSION = 301076;

    private final String name;
    private ModuleContext moduleContext;
    private MasterManager masterManager;
    private Handler engineHandler;
    /**
     * Appended to each storage key, so two samples kept in the same millisecond still get
     * different keys.
     */
    private int sampleSequence;

    // engine thread only
    private TouchSequence sample;
    /**
     * True when the open sample ends by itself once all its tracks close; when false, only
     * MSG_STOP ends it.
     */
    private boolean endsOnRelease;
    /**
     * Track ids that have had a source 1 event and no closing event since.
     */
    private final Set<Integer> openTracks = new HashSet<>();

    public ModuleBase(String name) {
        this.name = name;
    }

    /**
     * Gives the module its context and master manager, then runs init.
     */
    protected void attach(ModuleContext moduleContext, MasterManager masterManager) {
        this.moduleContext = moduleContext;
        this.masterManager = masterManager;
        init();
    }

    protected void init() {
        SensorChecker.checkSensors(moduleContext.getContext(), moduleContext.getSensorState());
        DeviceInfoHolder.getInstance().init(moduleContext);
        // Each call to init starts its own thread, named after the module.
        HandlerThread thread = new HandlerThread(name + "Engine");
        thread.start();
        engineHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Catching Throwable keeps one bad message from killing the engine thread: the
                // error goes to reportException and later messages still run.
                try {
                    handleEngineMessage(msg);
                } catch (Throwable t) {
                    reportException(t);
                }
                // Returning true marks the message as handled, so the Handler does not fall
                // through to its own handleMessage.
                return true;
            }
        });
    }

    public ModuleContext getModuleContext() {
        return moduleContext;
    }

    public MasterManager getMasterManager() {
        return masterManager;
    }

    protected boolean startMasterEngine(StartConfig.Builder builder, MasterDataListener listener) {
        return masterManager.start(builder, listener);
    }

    // ---- samples

    protected void postMessage(int what, int arg, Object obj) {
        // arg2 is always 0; obj carries the TouchEvent or the data list for MSG_DATA.
        engineHandler.obtainMessage(what, arg, 0, obj).sendToTarget();
    }

    @Override
    public boolean shouldNotifyTouchStart() {
        return isRunning();
    }

    @Override
    public void notifyTouchStart() {
        postMessage(MSG_START, 1, null);
    }

    @Override
    public void startTracking() {
        postMessage(MSG_START, 0, null);
    }

    @Override
    public void stopTracking() {
        postMessage(MSG_STOP, 0, null);
    }

    void dropTracking() {
        postMessage(MSG_DROP, 0, null);
    }

    @SuppressWarnings("unchecked")
    private void handleEngineMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                // A start while a sample is open is ignored, so the first start's endsOnRelease
                // holds; openTracks is cleared only when a new sample opens.
                if (sample == null) {
                    sample = new TouchSequence();
                    endsOnRelease = msg.arg1 == 1;
                    openTracks.clear();
                }
                break;
            case MSG_DATA:
                // Data that arrives with no open sample, for example before a start or after a
                // stop or drop, is discarded.
                if (sample == null) {
                    break;
                }
                // 11: one TouchEvent; 1: a data list
                if (msg.arg1 == 11) {
                    collect((TouchEvent) msg.obj);
                } else if (msg.arg1 == 1) {
                    // Every data list goes to the first track, which is created on demand, so
                    // several lists in one sample are concatenated.
                    if (sample.tracks.isEmpty()) {
                        sample.tracks.add(new TouchSequence.Track());
                    }
                    sample.tracks.get(0).items.addAll((List<DataItem>) msg.obj);
                }
                break;
            case MSG_STOP:
                finishSample();
                break;
            case MSG_DROP:
                // Clears the sample without dispatching it, so the listener hears nothing for a
                // dropped sample.
                sample = null;
                break;
            default:
        }
    }

    private void collect(TouchEvent event) {
        // Every event is recorded in arrival order before the track bookkeeping, whatever its
        // source.
        sample.rawPoints.add(event);
        // Source 1 opens the event's track, source 3 or above closes it, and other sources only
        // record the point. Example with endsOnRelease set: track 0 opens, then track 1 opens,
        // then track 0 closes and leaves {1}, then track 1 closes and leaves the set empty, which
        // finishes the sample.
        if (event.source == 1) {
            openTracks.add(event.trackId);
        } else if (event.source >= 3) {
            openTracks.remove(event.trackId);
            // A close for a track that was never opened still runs this check, so if no tracks are
            // open it finishes the sample.
            if (endsOnRelease && openTracks.isEmpty()) {
                finishSample();
            }
        }
    }

    private void finishSample() {
        // The sample is cleared first, so it is gone even when it is not dispatched, and later
        // data finds no open sample.
        TouchSequence done = sample;
        sample = null;
        StartConfig.Builder builder = getBuilder();
        // Without start options, the finished sample is discarded and no callback runs.
        if (done == null || builder == null) {
            return;
        }
        MasterData data = new MasterData();
        data.sequences.add(done);
        RequestHelper.fillRequestInfo(moduleContext, data, builder.getDataUsageType());
        data.uniqueId = builder.getUniqueId();
        data.scenes = builder.getScenes();
        KeyValue fd = RequestHelper.buildFdEntry();
        if (fd != null) {
            data.extras.add(fd);
        }
        if (builder.getClientProvider() != null) {
            data.attached = RequestHelper.fromAttachInfo(builder.getClientProvider().getClientAttachInfo());
        }
        // A sample without raw points is reported as -1 with null data instead of being sent on.
        boolean usable = RequestHelper.hasRawPoints(data);
        dispatchMasterData(usable ? 0 : -1, usable ? data : null);
    }

    /**
     * A sample the caller does not upload now is kept for a later upload.
     */
    protected void handleDataCallBack(final MasterData data, final StartConfig.Builder builder) {
        // Runs on the context's single task thread, so stores happen in call order and off the
        // engine thread; any exception, including one from a null builder, is reported as
        // "store_sample".
        moduleContext.getTaskExecutor().execute(new SafeTask() {
            @Override
            public void doRun() {
                storageTrainSample(builder.getDataUsageType(), builder.getGestureType(), builder.getUniqueId(), builder.getScenes(), data);
            }

            @Override
            public void handleCatchException(Throwable t) {
                moduleContext.getExceptionHandler().handleCatchException(t, "store_sample");
            }
        });
    }

    /**
     * Keeps the sample under its scenes, with its gesture type among its extras.
     */
    protected synchronized boolean storageTrainSample(DataUsageType usageType, GestureType gestureType, String uniqueId, int scenes, MasterData data) {
        if (data == null) {
            return false;
        }
        // Overwrites whatever uniqueId and scenes the sample already carried.
        data.uniqueId = uniqueId;
        data.scenes = scenes;
        KeyValue feature = new KeyValue();
        feature.key = GESTURE_FEATURE;
        // A null type is recorded as single, and the enum constant's name is stored so
        // getAndDeleteGestureFeature can read it back with valueOf.
        feature.value = (gestureType != null ? gestureType : GestureType.GESTURETYPE_SINGLE).name();
        data.extras.add(feature);
        byte[] bytes = CodecUtil.serialize(data);
        // The key is scenes, time and counter; for scenes 5 the first sample is "5_<millis>_0".
        // Returns false when serialization returns null or the write fails, and the counter is
        // safe to bump because the method is synchronized.
        return bytes != null && moduleContext.getStorage().getSamples()
                .write(scenes + "_" + System.currentTimeMillis() + "_" + (sampleSequence++), bytes);
    }

    /**
     * Removes the gesture type kept with a stored sample and returns it (single when none).
     */
    protected GestureType getAndDeleteGestureFeature(MasterData data) {
        // A sample with no gesture entry counts as single.
        GestureType type = GestureType.GESTURETYPE_SINGLE;
        // Walking backwards lets remove(i) leave the entries not yet visited in place; all
        // matching entries are removed, and the earliest one's value wins because it is visited
        // last.
        for (int i = data.extras.size() - 1; i >= 0; i--) {
            KeyValue extra = data.extras.get(i);
            if (extra != null && GESTURE_FEATURE.equals(extra.key)) {
                data.extras.remove(i);
                // A value that names no GestureType constant makes valueOf throw
                // IllegalArgumentException.
                type = GestureType.valueOf(extra.value);
            }
        }
        return type;
    }

    /**
     * Hands each sample stored under scenes to uploadLocalSample; false when there is none.
     */
    protected boolean uploadSamplesByScenes(Object loader, int scenes) {
        FileStore samples = moduleContext.getStorage().getSamples();
        // The trailing underscore keeps scenes 5 from matching the keys of scenes 51.
        List<String> keys = samples.keys(scenes + "_");
        for (String key : keys) {
            MasterData data = (MasterData) CodecUtil.parseMessage(samples.read(key), new MasterData(), false);
            // Samples are not removed here; each one is passed with its file path, and
            // uploadLocalSample decides what happens next.
            uploadLocalSample(loader, data, samples.file(key).getPath());
        }
        return !keys.isEmpty();
    }

    protected abstract void uploadLocalSample(Object loader, MasterData reqMaster, String filePath);

    protected UploadResult buildUploadResult(boolean success, int errorCode, ResponseBase response, DataUsageType usageType) {
        return new UploadResult(success, errorCode, usageType);
    }

    // ---- statistics and crash reports

    protected Map<File, String> getStatistics() {
        // The files returned here are the ones that deleteStatistics later deletes by key.
        return moduleContext.getStatsCache().drainFiles();
    }

    protected void buildStatisticsField(MasterData data, Map<File, String> statistics) {
        if (data != null) {
            // Replaces any statistics the message already had.
            data.statistics = moduleContext.getStatsCache().buildSummary(statistics);
        }
    }

    /**
     * Deletes the files only, and a null map does nothing.
     */
    protected void deleteStatistics(Map<File, String> statistics) {
        if (statistics != null) {
            for (File file : statistics.keySet()) {
                FileUtils.deleteFile(file.getPath());
            }
        }
    }

    protected String getSDKInfo() {
        // Gives "sdk_301076".
        return "sdk_" + SDK_VERSION;
    }

    protected List<ReportBatch> getReportCrash(int type, String log) {
        return CrashReporter.getInstance().loadReports(moduleContext, type, log);
    }

    protected void buildCrashField(MasterData data, ReportBatch crash) {
        if (data != null) {
            // A null batch clears the crash field.
            data.crash = crash != null ? crash.payload : null;
        }
    }

    /**
     * A request that carries only the crash batch and statistics; null without a batch.
     */
    protected MasterData buildCrashReq(ReportBatch crash, Map<File, String> statistics) {
        if (crash == null) {
            return null;
        }
        MasterData data = new MasterData();
        // Crash requests always use the train usage type and carry no touch sequences.
        RequestHelper.fillRequestInfo(moduleContext, data, DataUsageType.DATA_USAGE_TYPE_TRAIN);
        buildCrashField(data, crash);
        buildStatisticsField(data, statistics);
        return data;
    }

    protected void deleteBuglyCrash(ReportBatch crash) {
        // Removes the sent reports from the report store by key; a null batch or null key list
        // does nothing.
        if (crash != null && crash.keys != null) {
            for (String key : crash.keys) {
                moduleContext.getReportStore().delete(key);
            }
        }
    }
}
