/*
 * One method: the diagnostics SDK's task info arrives as a string.
 */
package com.belmeno.mgpa.reflectinterface;

/**
 * The game's callback for the network-diagnostics SDK; TransceiverTool presents it to that SDK
 * as its VmpCallback type, by reflection. The int is the game's answer.
 */
public interface ITransceiverCallback {
    int notifySystemInfo(String task_info);
}
