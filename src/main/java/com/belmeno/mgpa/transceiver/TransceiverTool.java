/*
 * Binds once to whichever of three candidate transceiver packages is present, and forwards calls
 * to that package's TransceiverManager singleton by reflection. The constructor, run through
 * getInstance, calls detectPackage, which records pkg and version. It then resolves the manager
 * and checks that the VmpCallback type exists, setting ready only when both resolve. Every public
 * method checks ready first, so after a failed bind each call does nothing. Exceptions from the
 * reflective calls are caught and logged or dropped, never thrown to the caller.
 */
package com.belmeno.mgpa.transceiver;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

public class TransceiverTool {
    private String pkg = null;
    private String version = null;
    private Object manager = null;
    /**
     * Written only by the constructor's binding and never cleared; being static, it is shared
     * across instances rather than held per object.
     */
    private static boolean ready = false;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile TransceiverTool instance = null;

    private TransceiverTool() {
        bindTransceiver();
    }

    /**
     * Returns null when the class or field is absent, when the field holds null, or when any
     * Throwable occurs while reading, so a missing package simply reads as null.
     */
    private String readStringField(String className, String fieldName) {
        try {
            String value = Reflect.onClass(className).field(fieldName).get();
            if (value != null) {
                return value;
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    private void bindTransceiver() {
        String detectedPkg = detectPackage();

        if (detectedPkg != null) {
            // pkg is stored before the reflective lookups, so it stays set even when they fail and
            // ready remains false.
            pkg = detectedPkg;

            try {
                Object transceiverManager = Reflect.onClass(pkg + ".TransceiverManager").call("getInstance").get();
                Class<?> callbackType = Reflect.onClass(pkg + ".VmpCallback").get();

                // Both must resolve for ready to be set; the VmpCallback lookup here only confirms
                // the type exists, and the callback methods load it again by name later.
                if ((transceiverManager != null) && (callbackType != null)) {
                    // version was filled in by detectPackage as a side effect before this point.
                    LogUtil.print("TransceiverTool: get task public class success! pkg: " + pkg + " , version: " + version);

                    manager = transceiverManager;
                    ready = true;
                }

            } catch (Exception e) {
                LogUtil.error("TransceiverTool: get task public class failed! pkg: " + pkg);
            }
        }
    }

    // Probes the known transceiver packages in order and returns the first one whose version constant exists.
    private String detectPackage() {
        String ret = null;
        String ver;

        ver = readStringField("com.belmeno.tgpatask.transceivertool.constant.ConfigConsts", "VERSION");
        if (ver != null) {
            LogUtil.debug("find task version with pkg: com.belmeno.tgpatask");
            version = ver;
            ret = "com.belmeno.tgpatask";

            return ret;
        }

        ver = readStringField("com.enq.transceiver.transceivertool.constant.ConfigConsts", "VERSION");
        if (ver != null) {
            LogUtil.debug("find task version with pkg: com.enq.transceiver");
            version = ver;
            ret = "com.enq.transceiver";

            return ret;
        }

        ver = readStringField("com.tencent.gcloud.transceivertool.constant.ConfigConsts", "VERSION");
        if (ver != null) {
            LogUtil.debug("find task version with pkg: com.tencent.gcloud");
            version = ver;
            ret = "com.tencent.gcloud";

            return ret;
        }

        LogUtil.error("can not find any task version in this project!");
        return ret;
    }

    public static TransceiverTool getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from constructing twice. Binding runs only in the
        // constructor, so a failed bind is not retried while this instance lives.
        if (instance == null) {
            synchronized (TransceiverTool.class) {
                if (instance == null)
                    instance = new TransceiverTool();
            }
        }

        return instance;
    }

    public void startTransceiver() {
        if (ready) {
            try {
                Reflect.on(manager).call("start");
            } catch (Exception e) {
                LogUtil.error("Transceiver start invoke exception!", e);
            }
        }
    }

    public void registerCallback(final ITransceiverCallback callback) {
        if (ready) {
            try {
                // callback is only dereferenced when the callback fires, so a null callback fails
                // then rather than here.
                ITransceiverCallback wrapper = new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String task_info) {
                        return callback.notifySystemInfo(task_info);
                    }
                };
                // Loaded from the detected package; a ClassNotFoundException is caught below, and
                // then nothing is registered.
                Class<?> callbackType = Class.forName(pkg + ".VmpCallback");
                // The manager expects its own VmpCallback type rather than ITransceiverCallback,
                // so Reflect.as produces an object of that type for the wrapper.
                Object vmpCallback = Reflect.on(wrapper).as(callbackType);
                Reflect.on(manager).call("registerCallback", vmpCallback);
            } catch (Exception e) {
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }

    public void reportLocalTaskTapd(String event) {
        if (ready) {
            try {
                Reflect.on(manager).call("localTaskTapd", event);
            } catch (Exception e) {
                LogUtil.error("Transceiver localTaskTapd invoke exception!");
            }
        }
    }

    public void invokeLocalTaskApiWithCallback(String event, final ITransceiverCallback callback) {
        if (ready) {
            try {
                ITransceiverCallback wrapper = new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String task_info) {
                        return callback.notifySystemInfo(task_info);
                    }
                };
                Class<?> callbackType = Class.forName(pkg + ".VmpCallback");
                Object vmpCallback = Reflect.on(wrapper).as(callbackType);
                // Same wrapping as registerCallback, but the callback travels with this one event
                // instead of being registered with the manager.
                Reflect.on(manager).call("localTaskApi", event, vmpCallback);
            } catch (Exception e) {
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }

    public void initTransceiver(String appId, String xid, String version, Context context, String extern_info) {
        if (ready) {
            try {
                Reflect.on(manager).call("initBase", appId, xid, version, context, extern_info);
            } catch (Exception e) {
                // Older transceiver versions lack initBase; fall back to the separate init methods.
                if (!TextUtils.isEmpty(appId)) {
                    try {
                        Reflect.on(manager).call("init", appId, version, context);
                    } catch (Exception ignore) {
                    }
                }

                if (!TextUtils.isEmpty(xid)) {
                    try {
                        Reflect.on(manager).call("initByXid", xid, version, context);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    public void stopTransceiver() {
        if (ready) {
            try {
                Reflect.on(manager).call("stop");
            } catch (Exception e) {
                LogUtil.error("Transceiver stop invoke exception!", e);
            }
        }
    }

    public void invokeLocalTaskApi(String event) {
        if (ready) {
            try {
                Reflect.on(manager).call("localTaskApi", event);
            } catch (Exception e) {
                LogUtil.error("Transceiver localTaskApi invoke exception!");
            }
        }
    }

    public void applyTaskConfig(String key) {
        if (ready) {
            try {
                // Failures are dropped without logging, unlike the other forwarding methods.
                Reflect.on(manager).call("setTaskConfig", key);
            } catch (Exception ignore) {
            }
        }
    }
}
