/*
 * Sets the holder's initialized flag when run, without checking how the init turned out.
 */
package com.tencent.turing;

/**
 * Called by the device-fingerprint SDK when its init has finished.
 */
class DeviceInfoInitCallback implements Runnable {
    private final DeviceInfoHolder holder;

    DeviceInfoInitCallback(DeviceInfoHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // The same flag that DeviceInfoInitTask sets.
        holder.initialized.set(true);
    }
}
