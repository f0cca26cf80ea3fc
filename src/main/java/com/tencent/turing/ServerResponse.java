/*
 * A field-only reply envelope; items stays null until readFrom fills it.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * What one HTTP reply carries: an item per packet the server answered.
 */
public class ServerResponse extends ResponseBase {
    public ArrayList<ResponseItem> items;
}
