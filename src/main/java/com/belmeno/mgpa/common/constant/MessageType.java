/*
 * Each type carries an int code; DispatchMessage stores getValue() as the type that the game's
 * callback receives.
 */
package com.belmeno.mgpa.common.constant;

/**
 * The types of the SDK's messages to the game.
 */
public enum MessageType {
    VENDOR(-71),
    PRE_DOWNLOAD_SERVICE(-72),
    RECODE_SCREEN_JSON(-73),
    VACANT_DOWNLOAD(-74);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
