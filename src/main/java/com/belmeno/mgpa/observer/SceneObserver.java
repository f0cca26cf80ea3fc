package com.belmeno.mgpa.observer;

import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.haptic.SceneManager;
import com.belmeno.mgpa.common.define.DataKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 场景观察者
 */
public final class SceneObserver implements DataObserver {

    private void onSceneChanged(String scene) {
        // the game's current scene, as the pre-download reads it
        CloudCtrl.setCurrentScene(scene);
        String stateStart = ConfigManager.getInstance().config.sceneConfig.getStartScene();
        String stateStop = ConfigManager.getInstance().config.sceneConfig.getStopScene();

        // scene must be non-null, and a scene matching neither value is ignored; start is checked
        // first, so if both values are equal it only starts.
        if (scene.equals(stateStart)) {
            SceneManager.getInstance().start();
        } else if (scene.equals(stateStop)) {
            SceneManager.getInstance().stop();
        }
    }

    @Override
    public void onStringData(int key, String message) {
        if (key == DataKey.SCENE.getKey()) {
            onSceneChanged(message);
        }
    }

    @Override
    public void onFloatData(int key, float[] data) {

    }

    @Override
    public void onMapData(HashMap<String, String> entries) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Only the first scene entry is handled; keys are compared in their decimal form, so
            // a key that is no number is passed over.
            if (String.valueOf(DataKey.SCENE.getKey()).equals(entry.getKey())) {
                onSceneChanged(entry.getValue());
                break;
            }
        }
    }
}
