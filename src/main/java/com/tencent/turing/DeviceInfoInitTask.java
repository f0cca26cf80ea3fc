/*
 * Runs a lookup with the holder's module context and sets the same initialized flag as
 * DeviceInfoInitCallback.
 */
package com.tencent.turing;

/**
 * Marks the device-fingerprint SDK ready once it has an id.
 */
class DeviceInfoInitTask implements Runnable {
    private final DeviceInfoHolder holder;

    DeviceInfoInitTask(DeviceInfoHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        com.tencent.turingfd.sdk.game.A info = com.tencent.turingfd.sdk.game.aa.g(holder.moduleContext.getContext());
        // A null result or any non-zero error code leaves the flag as it was.
        if (info != null && info.getErrorCode() == 0) {
            holder.initialized.set(true);
        }
    }
}
