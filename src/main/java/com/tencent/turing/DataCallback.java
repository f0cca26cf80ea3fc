/*
 * Receives batches of DataItem readings and a TouchEvent as a sample's result.
 */
package com.tencent.turing;

import java.util.List;

/**
 * Takes what the engine's tasks collect during a sample.
 */
public interface DataCallback {
    void sendDataList(List<DataItem> dataList);

    void sendResult(TouchEvent event);
}
