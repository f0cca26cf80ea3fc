/*
 * Signals FpsManager for each float message on the FPS key; the values are not passed on, and
 * string and map data are ignored.
 */
package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.haptic.FpsManager;
import com.belmeno.mgpa.common.define.DataKey;

import java.util.HashMap;

public class FpsObserver implements DataObserver
{
    @Override
    public void onStringData(int key, String message) { }

    @Override
    public void onFloatData(int key, float[] data) {
        if (key == DataKey.FPS.getKey()){
            FpsManager.getInstance().onFpsUpdate();
        }
    }

    @Override
    public void onMapData(HashMap<String, String> entries) {}
}
