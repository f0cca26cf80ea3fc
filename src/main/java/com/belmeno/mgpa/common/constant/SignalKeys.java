/*
 * Each constant holds its key string: FREQUENCY_SIGNAL is "2" and FREQUENCY_LEVEL is "3".
 */
package com.belmeno.mgpa.common.constant;

/**
 * The keys of the thermal signal in the SDK's VENDOR messages to the game.
 */
public enum SignalKeys {
    FREQUENCY_SIGNAL("2"),
    FREQUENCY_LEVEL("3");

    private final String value;

    SignalKeys(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
