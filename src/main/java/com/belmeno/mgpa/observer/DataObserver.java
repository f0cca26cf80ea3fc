/*
 * Lets a dispatcher push the game's data to several receivers through three calls, one for each
 * shape of data. An implementation may leave empty a shape it does not use.
 */
package com.belmeno.mgpa.observer;

import java.util.HashMap;

/**
 * Receives the game's data from MessageDispatcher: one keyed string, one keyed float array, or a
 * map whose keys are the data keys in decimal.
 */
public interface DataObserver {
    void onStringData(int key, String message);

    void onFloatData(int key, float[] data);

    void onMapData(HashMap<String, String> entries);
}
