package com.belmeno.mgpa.vendor;

/**
 * Stand-in, not part of the product (see VendorBridgeManager): the keys of the phone info a
 * maker's service reports and of the system data it answers. The thermal keys' strings are those
 * of the SDK's SignalKeys ("2" frequency signal, "3" frequency level).
 */
public enum VendorKey {
    FREQUENCY_SIGNAL(2),
    FREQUENCY_LEVEL(3),
    TEMPERATURE_LEVEL(4),
    UNIQUE_ID(5),
    CTRL_PRE_DOWNLOAD_SERVICE_SWITCH(6);

    private final int key;

    VendorKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
