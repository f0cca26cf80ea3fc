/*
 * Numbers the game's data keys 1 to 15. The number is the int key that MessageDispatcher passes to
 * observers, and in decimal form it is the key of map data.
 */
package com.belmeno.mgpa.common.define;

/**
 * The keys of the data the game hands the SDK. The key is read as getKey(), getCode() and
 * getValue() alike.
 */
public enum DataKey {
    /**
     * SCENE carries an ActionState value as its data, such as "4" for PLAYING.
     */
    SCENE(1),
    FPS(2),
    NET_LATENCY(3),
    THREAD_TID(4),
    LIGHT_THREAD_TID(5),
    RESET_THREAD_TID(6),
    THREAD_MATCH_RULES(7),
    CPU_LEVEL(8),
    GPU_LEVEL(9),
    USERS_COUNT(10),
    OPEN_ID(11),
    NET_LATENCY_OPT_SCENE(12),
    LOCAL_WIFI_OPTIMIZE(13),
    WIFI_UPLINK_OPTIMIZE(14),
    NET_SMART_SELECTION(15);

    private final int key;

    DataKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public int getCode() {
        return key;
    }

    public int getValue() {
        return key;
    }
}
