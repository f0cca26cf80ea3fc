/*
 * A pair of strings carried inside a message, such as MasterData's extras.
 */
package com.tencent.turing;

public class KeyValue extends ResponseBase {
    public String key;
    public String value;
}
