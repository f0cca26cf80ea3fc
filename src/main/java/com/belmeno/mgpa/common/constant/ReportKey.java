/*
 * Maps report field constants to their field names; VENDOR_LEVEL gives "vendor_level".
 */
package com.belmeno.mgpa.common.constant;

/**
 * Field names in the SDK's event reports.
 */
public enum ReportKey {
    VENDOR_LEVEL("vendor_level");

    private final String value;

    ReportKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
