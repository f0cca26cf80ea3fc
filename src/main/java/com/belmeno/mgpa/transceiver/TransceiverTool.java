package com.belmeno.mgpa.transceiver;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

/**
 * Singleton that drives a transceiver library found at runtime through reflection; every public
 * call silently does nothing until binding has succeeded.
 */
public class TransceiverTool {
    private String pkg = null;
    private String version = null;
    private Object manager = null;
    /**
     * Static, yet only written by the constructor, so it turns true at most once, and when true,
     * manager and pkg are set.
     */
    private static boolean ready = false;
    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile TransceiverTool instance = null;

    private TransceiverTool() {
        bindTransceiver();
    }

    /**
     * Catches Throwable rather than Exception because a missing class surfaces as an Error; an
     * absent class, an absent field and a null value all yield null.
     */
    private String readStringField(String cls, String fld) {
        try {
            String ver = Reflect.onClass(cls).field(fld).get();
            if (ver != null) {
                return ver;
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    /**
     * Runs once, from the constructor; on any failure ready stays false and the tool stays inert.
     */
    private void bindTransceiver() {
        String pkg_ = detectPackage();

        if (pkg_ != null) {
            pkg = pkg_;

            try {
                Object tc = Reflect.onClass(pkg + ".TransceiverManager").call("getInstance").get();
                Class<?> vc = Reflect.onClass(pkg + ".VmpCallback").get();

                // Both the manager and the VmpCallback type must resolve, since the callback
                // methods later convert through VmpCallback.
                if ((tc != null) && (vc != null)) {
                    // version was filled in by detectPackage above, so this log must stay after
                    // that call.
                    LogUtil.print("TransceiverTool: get task public class success! pkg: " + pkg + " , version: " + version);

                    manager = tc;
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

    public void registerCallback(final ITransceiverCallback tc) {
        if (ready) {
            try {
                // tc is only dereferenced when the callback fires, so a null tc fails then rather
                // than here.
                ITransceiverCallback wc = new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String task_info) {
                        return tc.notifySystemInfo(task_info);
                    }
                };
                Class<?> dt = Class.forName(pkg + ".VmpCallback");
                // Presents the wrapper as the detected package's VmpCallback type so the manager's
                // registerCallback accepts it.
                Object pb = Reflect.on(wc).as(dt);
                Reflect.on(manager).call("registerCallback", pb);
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

    public void invokeLocalTaskApiWithCallback(String event, final ITransceiverCallback tc) {
        if (ready) {
            try {
                ITransceiverCallback wc = new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String task_info) {
                        return tc.notifySystemInfo(task_info);
                    }
                };
                Class<?> vmpc = Class.forName(pkg + ".VmpCallback");
                Object lc = Reflect.on(wc).as(vmpc);
                Reflect.on(manager).call("localTaskApi", event, lc);
            } catch (Exception e) {
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }

    /**
     * The version parameter shadows the detected version field; the caller's value is what gets
     * passed on.
     */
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

                // When both ids are given, both init and initByXid run; when both are empty, the
                // fallback calls nothing.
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

    /**
     * Failures here are dropped without logging.
     */
    public void applyTaskConfig(String key) {
        if (ready) {
            try {
                Reflect.on(manager).call("setTaskConfig", key);
            } catch (Exception ignore) {
            }
        }
    }
}
