/*
 * Process-wide singleton that supplies a device id from a device-info library. init stores the
 * module context, builds and starts the library with a callback, and queues an init task on the
 * module's task executor. getDeviceId returns null while the initialized flag is false, and each
 * such call queues another init task. Because requestInit reads moduleContext, init has to run
 * before getDeviceId.
 */
package com.tencent.turing;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceInfoHolder {

    private static final DeviceInfoHolder instance = new DeviceInfoHolder();

    ModuleContext moduleContext;

    /**
     * Read by getCachedInfo to choose between fetching info and queuing initialization; nothing in
     * this class sets it.
     */
    AtomicBoolean initialized = new AtomicBoolean(false);

    private DeviceInfoHolder() {
    }

    private com.tencent.turingfd.sdk.game.A getCachedInfo() {
        com.tencent.turingfd.sdk.game.A deviceInfo = null;
        if (initialized.get()) {
            // Once initialized, each call asks the library again instead of keeping a copy here.
            deviceInfo = com.tencent.turingfd.sdk.game.aa.g(this.moduleContext.getContext());
        } else {
            requestInit();
        }

        return deviceInfo;
    }

    private void requestInit() {
        moduleContext.getTaskExecutor().execute(new DeviceInfoInitTask(this));
    }

    public static DeviceInfoHolder getInstance() {
        return instance;
    }

    public String getDeviceId() {
        com.tencent.turingfd.sdk.game.A deviceInfo = getCachedInfo();
        String deviceId = null;
        // An error code other than 0 gives a null id, the same result as before initialization.
        if (deviceInfo != null && deviceInfo.getErrorCode() == 0) {
            deviceId = deviceInfo.g();
        }

        return deviceId;
    }

    public void init(ModuleContext moduleContext) {
        this.moduleContext = moduleContext;
        com.tencent.turingfd.sdk.game.ba.a(moduleContext.getContext(), new DeviceInfoInitCallback(this))
                .a(moduleContext.getInitConfig().getTInfoProvider())
                .i(5000)
                .build().init();
        requestInit();
    }

}
