/*
 * Lets the game receive system-information strings and answer each one with an int.
 */
package com.belmeno.tgpatask;

/**
 * 外部注册的回调, 将信息传回外部 (the game). mgpa's TransceiverTool presents the game's callback as
 * this type by reflection; the int is the receiver's answer.
 */
public interface VmpCallback {
    int notifySystemInfo(String info);
}
