package com.belmeno.mgpa.vendor;

/**
 * Stand-in, not part of the product (see VendorBridgeManager): how the vendor bridge module tells
 * the SDK of its connection to a maker's service and of the phone info the service reports.
 */
public interface ServerConnectionListener {
    void onConnectSuccess(VendorBridgeType vendorBridgeType);

    void onConnectFail();

    void onConnectionBroken();

    /** The check of the candidate types is over, connected or not. */
    void onConnectFinished();

    void onUpdatePhoneInfo(String key, String value);

    void onUpdatePhoneInfo(VendorKey vendorKey, String value);
}
