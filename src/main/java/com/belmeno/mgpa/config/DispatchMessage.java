/*
 * An immutable pair of message type and text, read by MessageDispatcher in the same package; the
 * enum constructor stores MessageType's int code.
 */
package com.belmeno.mgpa.config;

import com.belmeno.mgpa.common.constant.MessageType;

/**
 * One message from the SDK to the game: its type and its text (mostly JSON).
 */
public class DispatchMessage {
    final int type;
    final String json;

    public DispatchMessage(MessageType type, String json) {
        this(type.getValue(), json);
    }

    public DispatchMessage(int type, String json) {
        this.type = type;
        this.json = json;
    }
}
