package com.belmeno.mgpa.vendor;

/**
 * Stand-in, not part of the product (see VendorBridgeManager): the tools the SDK lends the vendor
 * bridge module, its log and the phone's maker.
 */
public interface IVendorBridge {

    interface LogTool {
        void debug(String logMsg);

        void print(String logMsg);

        void error(String logMsg);

        boolean isDebugMode();
    }

    interface OSTool {
        String getBrand();

        String getManufacturer();
    }
}
